// Stand-in for the host platform's entity property metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    String getTableGroup();

    Object getValue(Object dataEntity);

    /** The type (entity or entry) the property belongs to. */
    IDataEntityType getParent();
}
