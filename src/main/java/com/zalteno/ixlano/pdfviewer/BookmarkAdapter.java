/*
 * Binds BookMarkItem rows into an inflated row layout that shows the title, the page number and a
 * mark icon. The title is indented by the item's lefpadding. The icon is shown only for pages
 * listed in booksigns, and tapping the icon removes that page's mark. The selected item is drawn
 * in the highlight colors. setBooksigns must be called before the first row is bound, because
 * getView queries that list.
 */
package com.zalteno.ixlano.pdfviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<BookMarkItem> {

    /**
     * This layout must contain outlinename, pageno and sign_bookmark. The outlinename view must
     * sit in a RelativeLayout, because its layout params are cast to that type.
     */
    private int resourceid;
    /**
     * Page numbers that carry a mark. The setter keeps the caller's list reference, so
     * removeBooksign also changes the caller's list.
     */
    private List<Integer> booksigns;
    private BookMarkItem selected;

    public BookmarkAdapter(@NonNull Context context, int resource, List<BookMarkItem> objects) {
        super(context, resource, objects);
        resourceid = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        BookMarkItem item = getItem(position);
        View view;
        ViewHolder viewHolder;

        // viewHolder 避免每次多运行 如果布局为null 就执行findViewbyid 避免反复执行
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceid, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.outlinename);
            viewHolder.pageno = view.findViewById(R.id.pageno);
            viewHolder.booksign = view.findViewById(R.id.sign_bookmark);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.name.setText(item.getTitle());
        // The margin is reassigned on every bind, because a recycled row still carries the
        // previous item's indent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.name.getLayoutParams();
        layoutParams.leftMargin = item.getLefpadding();
        viewHolder.name.setLayoutParams(layoutParams);
        viewHolder.pageno.setText(String.valueOf(item.getPageno()));
        // contains compares boxed values with equals, so a stored 5 matches an item whose page is
        // 5.
        if(booksigns.contains(item.getPageno())){
            viewHolder.booksign.setImageResource(R.drawable.bookmark_sign);
            // The tag records which page this icon belongs to. A recycled row's listener then
            // removes the current item's mark, not one captured earlier.
            viewHolder.booksign.setTag(item.getPageno());
            viewHolder.booksign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBooksign((Integer) v.getTag());
                }
            });
        }else{
           // Clears the icon and its listener left behind when a marked row is recycled for an
           // unmarked one.
           viewHolder.booksign.setImageDrawable(null);
           viewHolder.booksign.setOnClickListener(null);
        }

        // BookMarkItem does not override equals, so only the same instance that was passed to
        // setSelected is highlighted.
        if (getSelected()!=null&&getItem(position).equals(getSelected())) {
            viewHolder.name.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected));
            viewHolder.pageno.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected));
          } else {
            viewHolder.name.setTextColor(super.getContext().getResources().getColor(R.color.colorTitle));
            viewHolder.pageno.setTextColor(super.getContext().getResources().getColor(R.color.colorPageno));
        }

        return view;
    }

    class ViewHolder {
        TextView name;
        TextView pageno;
        ImageView booksign;
    }

    public BookMarkItem getSelected() {
        return selected;
    }

    public void setSelected(BookMarkItem selected) {
        this.selected = selected;
    }

    public List<Integer> getBooksigns() {
        return booksigns;
    }

    public void setBooksigns(List<Integer> booksigns) {
        this.booksigns = booksigns;
    }

    /**
     * Because pageno is an Integer, remove(Object) is chosen over remove(int). With [3, 7],
     * removing 7 drops the value 7, not an index. The data-set notification then rebinds the rows
     * so the icon disappears.
     */
    public void removeBooksign(Integer pageno) {
        booksigns.remove(pageno);
        super.notifyDataSetChanged();
    }
}
