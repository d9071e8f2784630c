// Stand-in for the form platform: a form's data model (field values by key, row and parent row).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Declares only part of the platform's IDataModel; batchCreateNewEntryRow, for one, exists here
 * only on AbstractFormDataModel.
 */
public interface IDataModel extends IEntryOperate {
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
