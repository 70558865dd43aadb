/*
 * Static helpers for handling a publish package on disk: unzip an archive, list the top level of a
 * directory, pick an entry by name ignoring case and read it as UTF-8 text. Other helpers
 * deep-copy a PublishContext through a JSON round trip, resolve a table name from a MyBatis-Plus
 * annotation, and serialize objects to JSON.
 */
package com.drarenor.aiready.publish.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.dto.PublishContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublishUtils {

    public static File unzip(String zipFile, String dir) {
        return ZipUtil.unzip(zipFile, dir);
    }

    public static List<File> listFiles(String dir){
        File file = new File(dir);
        return listFiles(file);
    }

    /**
     * Only direct children are returned, with no recursion; a missing or non-directory path gives
     * an empty list instead of null.
     */
    public static List<File> listFiles(File file) {
        List<File> files = new ArrayList<>();
        File[] arr = file.listFiles();
        if (arr != null) {
            for (File f : arr) {
                files.add(f);
            }
        }
        return files;
    }

    public static String content(File file) {
        return FileUtil.readUtf8String(file);
    }

    public static File getFile(List<File> files, String name) {
        File file = null;
        try {
            // Matching ignores case, so "META.JSON" matches "meta.json"; when nothing matches,
            // get() throws and the empty catch leaves null, so callers must check for null.
            file = files.stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().get();
        }catch (Exception e){}
        return file;
    }

    public static File getFile(File fileDir, String name) {
        List<File> files = listFiles(fileDir);
        File file = null;
        try {
            file = files.stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().get();
        }catch (Exception e){}
        return file;
    }

    public static PublishContext copyContext(PublishContext context){
        // The copy keeps only what fastjson writes and reads back, and it is built from newly
        // parsed objects rather than references to the original's.
        return JSON.parseObject(JSON.toJSONString(context), PublishContext.class);
    }

    public static String tableName(Class<?> c) {
        String tableName = c.getSimpleName();
        TableName annotation = c.getAnnotation(TableName.class);
        if (null != annotation) {
            tableName = annotation.value();
        }
        return tableName;
    }

    public static String toJsonString(Object object){
        // A null argument gives "" rather than the JSON literal "null".
        if(null == object) return "";
        return JSON.toJSONString(object);
    }

    public static void main(String[] args) {
        // Prints the matching File, or null when the directory has no meta.json entry.
        List<File> files = listFiles("D:\\vendor\\test2\\E10_8.0");
        File file = getFile(files, "meta.json");
        System.out.println(file);
    }

}
