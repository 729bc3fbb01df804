package app.main.callback;

import android.content.Context;
import android.util.Log;

import app.jsbridge.HttpUtils;

import com.ixlano.www.MainActivity;

import g.b0;
import g.c0;
import g.d0;
import g.f0;
import g.g0;
import g.h0;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class CrashReportUploader implements Runnable {
    public final MainActivity activity;
    public final File crashFile;

    public CrashReportUploader(MainActivity mainActivity, File file) {
        this.activity = mainActivity;
        this.crashFile = file;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        File file = this.crashFile;
        int i = MainActivity.DEFAULT_CODE;
        HttpUtils httpUtils = HttpUtils.instance;
        Context applicationContext = mainActivity.getApplicationContext();
        // Target is the stored BASE_URL with "applog" appended; an unset BASE_URL leaves just
        // "applog".
        String url = String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", 0).getString("BASE_URL", "")) + "applog";
        try {
            b0 mediaTypeCompanion = b0.c_4;
            b0 octetStreamType = b0.c("application/octet-stream");
            g0 fileBody = new g0(file, octetStreamType);
            // A random UUID is the multipart boundary, which makes it unlikely to appear inside
            // the file bytes.
            String uuid = UUID.randomUUID().toString();
            h.h_2 boundary = h.h_2.Companion.c(uuid);
            b0 mixedType = c0.b;
            ArrayList arrayList = new ArrayList();
            b0 formType = c0.c;
            // The body type must have the multipart top-level type, otherwise building stops with
            // IllegalArgumentException.
            if (!"multipart".equals(formType.e_4)) {
                throw new IllegalArgumentException(("multipart != " + formType).toString());
            }
            String name = file.getName();
            Charset charset = e.a0.a.a;
            // The file name goes out twice: as the bytes of a "name" part in the charset above,
            // and as the filename of the "file" part.
            byte[] bytes = name.getBytes(charset);
            int length = bytes.length;
            g.o0.c_2.c(bytes.length, 0, length);
            c0.b_2 namePart = c0.b_2.a("name", null, new h0(bytes, null, length, 0));
            arrayList.add(namePart);
            String name2 = file.getName();
            c0.b_2 filePart = c0.b_2.a("file", name2, fileBody);
            arrayList.add(filePart);
            if (arrayList.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.".toString());
            }
            c0 multipartBody = new c0(boundary, formType, g.o0.c_2.x(arrayList));
            f0.a requestBuilder = new f0.a();
            requestBuilder.g(url);
            requestBuilder.e(multipartBody);
            f0 request = requestBuilder.a();
            d0.a clientBuilder = new d0.a();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Two timeouts are set on the client builder, 10 and 15 seconds.
            clientBuilder.u_2 = g.o0.c_2.b("timeout", 10L, timeUnit);
            clientBuilder.w = g.o0.c_2.b("timeout", 15L, timeUnit);
            ((g.o0.g.e_2) new d0(clientBuilder).a(request)).g();
        } catch (Exception e2) {
            // Any failure is only logged under "OkHttpRequestUtils"; this method never deletes the
            // crash file.
            String message = e2.getMessage();
            Log.e("OkHttpRequestUtils", String.valueOf(message));
        }
    }
}
