/*
 * Reads config/levels.xml lazily into two static maps: metadata elements by accessor name, and
 * levels by name. Each level keeps its allowed elements in file order. Every public static lookup
 * calls initialize first, so the file is read on first use. Both maps are assigned only after both
 * are fully built.
 */
package ch.bridalin.darc.mdconfig;

import ch.bridalin.darc.exceptions.MetadataElementIsNotDefinedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A level of description (fonds, series, ...) and the metadata elements it allows, as config/levels.xml
 * defines them. A node without a level has the undefined level, which allows none.
 */
public class LevelOfDescription {

    private static final String InitializationFilePath = "./config/levels.xml";
    /**
     * Shared level with a null name and no elements; isUndefined tells it apart from the levels
     * read from the file.
     */
    private static final LevelOfDescription Undefined = new LevelOfDescription(null);
    private static Map<String, MetadataElement> MetadataElements;
    private static Map<String, LevelOfDescription> Levels;

    private final String name;
    /**
     * LinkedHashMap keeps the order of the element tags in levels.xml, and
     * getLevelMetadataElements returns that order.
     */
    private final Map<String, LevelMetadataElement> levelMetadataElements = new LinkedHashMap<>();

    private LevelOfDescription(String name) {
        this.name = name;
    }

    public static String getInitializationFilePath() {
        return InitializationFilePath;
    }

    /**
     * Reads levels.xml, once.
     */
    private static synchronized void initialize() {
        // Levels is assigned last, so a non-null value means both maps are complete. Synchronized
        // keeps concurrent first calls from reading the file twice.
        if (Levels != null) return;
        Element root;
        try {
            root = new SAXReader().read(new File(InitializationFilePath)).getRootElement();
        } catch (DocumentException e) {
            // Levels stays null after this failure, so the next lookup tries to read the file
            // again.
            throw new IllegalStateException("Can't read the levels of description: '" + InitializationFilePath + "'", e);
        }
        Map<String, MetadataElement> metadataElements = new HashMap<>();
        for (Element e : root.elements("metadataElement")) {
            String accessorName = e.attributeValue("accessorName");
            // A duplicate accessorName replaces the earlier entry. A missing setterPostAction
            // attribute stores null, which means the element has no post action.
            metadataElements.put(accessorName, new MetadataElement(accessorName, e.attributeValue("setterPostAction")));
        }
        Map<String, LevelOfDescription> levels = new HashMap<>();
        for (Element l : root.elements("level")) {
            LevelOfDescription level = new LevelOfDescription(l.attributeValue("name"));
            for (Element e : l.elements("element")) {
                // Level elements refer to the metadataElement entries by accessorName, so every
                // level that allows an element shares one MetadataElement object and its loaded
                // post action.
                MetadataElement metadataElement = metadataElements.get(e.attributeValue("accessorName"));
                level.levelMetadataElements.put(metadataElement.getAccessorName(), new LevelMetadataElement(metadataElement,
                        Boolean.parseBoolean(e.attributeValue("mandatory")), Boolean.parseBoolean(e.attributeValue("repeatable"))));
            }
            // A later level with the same name replaces the earlier one.
            levels.put(level.name, level);
        }
        MetadataElements = metadataElements;
        Levels = levels;
    }

    /**
     * The level of that name; the undefined level for none or a name levels.xml does not define.
     */
    public static LevelOfDescription get(String name) {
        initialize();
        // For example, get(null) and get("unknown") both return Undefined, so callers never get
        // null.
        return name == null ? Undefined : Levels.getOrDefault(name, Undefined);
    }

    public static MetadataElement getMetadataElement(String accessorName) throws MetadataElementIsNotDefinedException {
        initialize();
        MetadataElement metadataElement = MetadataElements.get(accessorName);
        if (metadataElement == null) throw new MetadataElementIsNotDefinedException("Metadata element is not defined: '" + accessorName + "'");
        return metadataElement;
    }

    public boolean isUndefined() {
        return name == null;
    }

    public String getName() {
        return name;
    }

    public List<LevelMetadataElement> getLevelMetadataElements() {
        // A copy in levels.xml order, so callers can't change the level's own map.
        return new ArrayList<>(levelMetadataElements.values());
    }

    /**
     * The element as this level allows it; null where the level does not allow it.
     */
    public LevelMetadataElement getLevelMetadataElement(String accessorName) {
        return levelMetadataElements.get(accessorName);
    }
}
