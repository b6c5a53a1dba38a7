package com.sun.im.service;

/**
 * The identity an application announces for its session (disco category, type and name).
 */
public class ApplicationInfo {

    private String _category;
    private String _type;
    private String _name;

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }
}
