/*
 * Takes a file name from a download URL by cutting the string, without parsing the URL.
 */
package com.valvario.school.upgrade.utils;

public class FileUtil {

    /**
     * 下载链接中的文件名：去掉查询串与锚点后的最后一段路径，
     * 如 "https://host/app/school-2.2.4.apk?t=1" 得到 "school-2.2.4.apk"
     */
    public static String getFileName(String url) {
        String path = url;
        int end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // When there is no '/', lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
