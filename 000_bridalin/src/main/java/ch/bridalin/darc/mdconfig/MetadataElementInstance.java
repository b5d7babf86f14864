package ch.bridalin.darc.mdconfig;

/**
 * One value of a dynamic metadata element in a node: the index-th of its values.
 */
public class MetadataElementInstance {

    private final LevelMetadataElement levelMetadataElement;
    private final int index;

    public MetadataElementInstance(LevelMetadataElement levelMetadataElement, int index) {
        this.levelMetadataElement = levelMetadataElement;
        this.index = index;
    }

    public LevelMetadataElement getLevelMetadataElement() {
        return levelMetadataElement;
    }

    public int getIndex() {
        return index;
    }
}
