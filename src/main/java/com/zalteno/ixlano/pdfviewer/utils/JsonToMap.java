/*
 * Turns loose key/value text into string maps. toMap splits flat "key=value" text on commas and
 * equals signs. strArrToMapList cuts the input into balanced {...} groups and passes each group to
 * toMap. readKey and readValue call each other in turn, filling the two caller-supplied lists in
 * matching order until the string runs out.
 */
package com.zalteno.ixlano.pdfviewer.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonToMap {
    /**
     * 将Json字符串转换为Map对象
     */
    public static Map<String, String> toMap(String jsonString){
        Map<String, String> keyValue = new HashMap<>();
        // Braces are removed only when the text starts with one, and then every brace goes, nested
        // ones included, so "{a=1, b=2}" becomes "a=1, b=2".
        if (jsonString.startsWith("{")){
            jsonString = jsonString.replace("{","").replace("}","");
        }
        // An empty input gives one empty item, which the length check skips, so the map comes back
        // empty.
        String[] kv = jsonString.split(",");
        for (String item : kv) {
            String[] pair = item.split("=");
            // Items without '=' are dropped, and for "x=y=z" only x→y is stored; a repeated key
            // overwrites the earlier value.
            if (pair.length > 1)
            keyValue.put(pair[0].trim(), pair[1].trim());
        }
        return keyValue;
    }

    public static void readKey(List<String> listKey,List<String> listValue,int i,String jsString ){
        mark:
        {
            StringBuilder key = new StringBuilder();
            int quotationMarkCount=0;
            for (;i<jsString.length();i++){
                if (jsString.charAt(i)=='"'){
                    quotationMarkCount++;
                }
                if (quotationMarkCount==1){
                    key.append(jsString.charAt(i));
                }
                //"key"
                if (quotationMarkCount==2){
                    // The closing quote is counted before it could be appended, so key holds the
                    // opening quote plus the name, and substring(1) strips that quote: "\"a\""
                    // yields a.
                    listKey.add(key.toString().substring( 1, key.length()));
                    readValue(listKey, listValue, i + 1, jsString);
                    break mark;
                }
            }
        }
    }
    /**
     * Starts just after the key's closing quote, so the first collected character is normally the
     * ':' that each substring(1) below drops.
     */
    public static void readValue(List<String> listKey,List<String> listValue,int i,String jsString ){
        mark: {
            StringBuilder value = new StringBuilder();
            int quotationMarkCount=0,CommaCount=0,bigBracketsNumberRegin=0,bigBracketsNumberEnd=0,centerBracketNumberRegin=0,centerBracketNumberEnd=0;
            for (;i<jsString.length();i++){
                //判断值的开始
                if (jsString.charAt(i)=='"'){
                    quotationMarkCount++;
                }
                //判断值的结束
                if (jsString.charAt(i)==','){
                    CommaCount++;
                }
                //大括号
                if (jsString.charAt(i)=='{') {
                    bigBracketsNumberRegin++;
                }
                if (jsString.charAt(i)=='}') {
                    bigBracketsNumberEnd++;
                }
                //中括号
                if (jsString.charAt(i)=='[') {
                    centerBracketNumberRegin++;
                }
                if (jsString.charAt(i)==']') {
                    centerBracketNumberEnd++;
                }

                value.append(jsString.charAt(i));
                //无论何时 中括号和大括号匹配结束时就结束当前值的获取
                if (centerBracketNumberRegin>0 && centerBracketNumberRegin ==centerBracketNumberEnd ){
                    listValue.add(value.toString().substring(1, value.length()));
                    readKey(listKey, listValue, i, jsString);
                    break mark;
                }
                if (centerBracketNumberRegin ==0 && bigBracketsNumberRegin>0 &&bigBracketsNumberEnd ==bigBracketsNumberRegin){
                    listValue.add(value.toString().substring(1, value.length()));
                    readKey(listKey, listValue, i, jsString);
                    break mark;
                }
                // A string value ends on its second quote and keeps both quotes: for "a":"b" the
                // collected ":\"b\"" stores "\"b\"".
                if (centerBracketNumberRegin ==0 && bigBracketsNumberRegin==0 &&quotationMarkCount==2){
                    listValue.add(value.toString().substring(1, value.length()));
                    readKey(listKey, listValue, i + 1, jsString);
                    break mark;
                }
                if (centerBracketNumberRegin ==0 && bigBracketsNumberRegin==0 &&quotationMarkCount==2){
                    listValue.add(value.toString().substring(1, value.length()));
                    readKey(listKey, listValue, i + 1, jsString);
                    break mark;
                }

                //number or boolean or null Value,
                if (centerBracketNumberRegin ==0 && bigBracketsNumberRegin==0 &&quotationMarkCount==0 && (CommaCount == 1|| bigBracketsNumberEnd==1 ) ){
                    listValue.add(value.toString().substring(1, value.length()-1));
                    readKey(listKey, listValue, i + 1, jsString);
                    break mark;
                }
            }
        }
    }

    /**
     * 字符串转Map的List
     */
    public static List<Map<String,String>> strArrToMapList(String jsString){
        int bigBracketsNumberRegin=0,bigBracketsNumberEnd=0;
        StringBuilder value=new StringBuilder();
        List<String> listValue = new ArrayList<>();
        List<Map<String,String>> listMap = new ArrayList<>();
        for (int i = 0; i < jsString.length(); i++) {
            //大括号
            if (jsString.charAt(i)=='{') {
                bigBracketsNumberRegin++;
            }
            if (jsString.charAt(i)=='}') {
                bigBracketsNumberEnd++;
            }
            value.append(jsString.charAt(i));

            if (bigBracketsNumberRegin>0 && bigBracketsNumberRegin ==bigBracketsNumberEnd){
                // The dropped first character is whatever precedes the group, such as '[' or ',';
                // "[{a=1},{b=2}]" gives "{a=1}" and "{b=2}", and the trailing ']' is never stored.
                listValue.add(value.toString().substring(1, value.length()));
                bigBracketsNumberEnd=0;bigBracketsNumberRegin=0;
                value = new StringBuilder();
            }
        }
        for (String str : listValue) {
            listMap.add(toMap(str));
        }
        return listMap;
    }
}
