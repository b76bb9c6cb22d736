package com.dravotec.pp.tibco.rest;

/**
 * Where and how a document is saved in a Spotfire Server library.
 */
public class Config {

    final String documentName;
    final String description;
    final String libraryPath;
    final String[] keywords;
    final boolean overwriteIfExists;
    /**
     * Private with a getter, unlike the package fields that Library reads directly.
     */
    private final int chunkSize;
    final String server;
    final String clientId;
    final String clientSecret;

    /**
     * overwriteIfExists and chunkSize are unboxed here, so a null for either throws
     * NullPointerException.
     */
    public Config(String documentName, String description, String libraryPath, String[] keywords,
            Boolean overwriteIfExists, Integer chunkSize, String server, String clientId, String clientSecret) {
        this.documentName = documentName;
        this.description = description;
        this.libraryPath = libraryPath;
        this.keywords = keywords;
        this.overwriteIfExists = overwriteIfExists;
        this.chunkSize = chunkSize;
        this.server = server;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * @return the most bytes sent in one upload request
     */
    public int getChunkSize() {
        return chunkSize;
    }
}
