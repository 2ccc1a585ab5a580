package cn.net.dratelix.pdu.dp.dao.bean;

/**
 * Entity mapped to table "SKBENTITY": one pool, stored under its key.
 */
public class SKBEntity {

    private String key;
    private String value;

    public SKBEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
