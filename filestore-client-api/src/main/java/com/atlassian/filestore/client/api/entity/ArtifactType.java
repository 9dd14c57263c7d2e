/*
 * Maps each artifact kind to a fixed file name and back again. fromFileName scans the constants in
 * declaration order and returns the first whose file name equals the argument.
 */
package com.atlassian.filestore.client.api.entity;

public enum ArtifactType {
    DOCUMENT_PDF("document.pdf"),
    DOCUMENT_TXT("document.txt"),
    THUMBNAIL_120("thumb_120.jpg"),
    THUMBNAIL_320("thumb_320.jpg"),
    IMAGE("image.jpg"),
    AUDIO("audio.mp3"),
    VIDEO_640("video_640.jpg"),
    VIDEO_1280("video_1280.jpg"),
    POSTER_640("poster_640.jpg"),
    POSTER_1280("poster_1280.jpg");

    private final String fileName;

    ArtifactType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public static ArtifactType fromFileName(String fileName) {
        for(ArtifactType type : values()) {
            // The match is case-sensitive. Because equals is called on the constant's name, a null
            // argument finds no match and ends in IllegalArgumentException rather than
            // NullPointerException.
            if(type.getFileName().equals(fileName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot find artifact type with file name:" + fileName);
    }
}
