/*
 * Carries a value and a time; only the value has a getter, and toString prints both.
 */
package com.valvario.school.update.bean;

public class SignEntity {
    private String value;
    private String time;

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SignEntity{" +
                "value='" + value + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
