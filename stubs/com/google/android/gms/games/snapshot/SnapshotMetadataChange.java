// Stand-in for Play Games Services v2's SnapshotMetadataChange and its Builder.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {
    private final String description;   // null leaves the stored one as it was
    private final Bitmap coverImage;    // null leaves the stored one as it was

    private SnapshotMetadataChange(String description, Bitmap coverImage) {
        this.description = description;
        this.coverImage = coverImage;
    }

    public String getDescription() { return description; }

    public Bitmap getCoverImage() { return coverImage; }

    public static final class Builder {
        private String description;
        private Bitmap coverImage;

        public Builder setDescription(String description) { this.description = description; return this; }

        public Builder setCoverImage(Bitmap coverImage) { this.coverImage = coverImage; return this; }

        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(description, coverImage); }
    }
}
