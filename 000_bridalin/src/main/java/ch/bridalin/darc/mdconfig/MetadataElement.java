package ch.bridalin.darc.mdconfig;

import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;

/**
 * A dynamic metadata element defined in levels.xml, with the setter post action it may name.
 */
public class MetadataElement {

    private final String accessorName;
    private final String setterPostActionClassName;
    private MetadataElementSetterPostAction setterPostAction;

    MetadataElement(String accessorName, String setterPostActionClassName) {
        this.accessorName = accessorName;
        this.setterPostActionClassName = setterPostActionClassName;
    }

    public String getAccessorName() {
        return accessorName;
    }

    /**
     * The post action, loaded by its class name when first used; null where levels.xml names none.
     */
    MetadataElementSetterPostAction getSetterPostAction() throws MetadataElementSetterPostActionException {
        if (setterPostAction == null && setterPostActionClassName != null) {
            try {
                setterPostAction = (MetadataElementSetterPostAction) Class.forName(setterPostActionClassName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new MetadataElementSetterPostActionException(e);
            }
        }
        return setterPostAction;
    }
}
