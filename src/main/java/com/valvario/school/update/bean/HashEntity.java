package com.valvario.school.update.bean;

import java.util.List;

/**
 * Hash listing with a time string and a list of TargetBundleInfo.ItemMeta entries (path and hash); data stays null when absent, so
 * callers must check before iterating.
 */
public class HashEntity {
    private String time;
    private List<TargetBundleInfo.ItemMeta> data;

    public List<TargetBundleInfo.ItemMeta> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HashEntity{" +
                "data=" + data +
                ", time='" + time + '\'' +
                '}';
    }
}
