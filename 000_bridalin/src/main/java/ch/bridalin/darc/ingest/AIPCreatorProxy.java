/*
 * Static front for a single AIPCreator. initializeImpl stores the implementation in a shared
 * field, and initialize, generateAIP and confirmStorage forward to it, so initializeImpl has to
 * run before any of them.
 */
package ch.bridalin.darc.ingest;

import ch.bridalin.darc.mets.Document;

import java.util.List;
import java.util.Properties;

/**
 * Hands each call to the AIPCreator implementation registered with initializeImpl.
 */
public abstract class AIPCreatorProxy {

    /**
     * Shared by all callers; null until initializeImpl runs, and replaced by each later call.
     */
    private static AIPCreator Impl;

    public static void initializeImpl(AIPCreator aipCreator) {
        Impl = aipCreator;
    }

    public static AIPCreator getAIPCreator() {
        return Impl;
    }

    public static void initialize(Properties properties) throws Exception {
        Impl.initialize(properties);
    }

    public static List<String> generateAIP(Document document) throws Exception {
        return Impl.generateAIP(document);
    }

    public static void confirmStorage(Document document) throws Exception {
        Impl.confirmStorage(document);
    }
}
