package com.valvario.school.update.bean;

import java.util.List;

/**
 * Hash listing with a time string and a list of HashItem entries; data stays null when absent, so
 * callers must check before iterating.
 */
public class HashEntity {
    private String time;
    private List<HashItem> data;

    public List<HashItem> getData() {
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
