// Stand-in of the business platform: the type of a data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {

    private final String name;
    private final LocaleString displayName;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
