// Stand-in for the form platform: one imported basedata value to resolve (field, referenced entity, search key and value).
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final String searchValue;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, String searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getSearchValue() {
        return searchValue;
    }
}
