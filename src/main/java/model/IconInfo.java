package model;

import java.io.Serializable;

/**
 * One icon of a print service's icon list: the file name a layout names it by and the prefix its
 * downloaded copy is stored under; the print settings also keep its name, code, size, address
 * and option.
 */
public class IconInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String fileName = "";
    public String prefix = "";
    public String name = "";
    public String code = "";
    public String size = "";
    public String url = "";
    public String option = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
