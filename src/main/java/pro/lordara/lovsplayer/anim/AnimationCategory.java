/*
 * Names the three animation categories by folder and derives each one's lookup key, playability
 * and listing rules. It also creates the category folders under a root.
 */
package pro.lordara.lovsplayer.anim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public enum AnimationCategory {
	SOLO("solo"),
	PAIRED("paired"),
	DOWNED("downed");

	public final String folder;

	AnimationCategory(String folder) {
		this.folder = folder;
	}

	public String key() {
		return "catalog.category." + folder;
	}

	/**
	 * Only PAIRED is playable, while every category except SOLO lists files.
	 */
	public boolean playable() {
		return this == PAIRED;
	}

	public boolean listsFiles() {
		return this != SOLO;
	}

	public Path directory(Path root) {
		return root.resolve(folder);
	}

	public static AnimationCategory initial(boolean playerMode) {
		return playerMode ? PAIRED : SOLO;
	}

	/**
	 * Attempts every category folder. A path that exists as a file or a symbolic link fails. The
	 * first failure is thrown, with later ones attached as suppressed.
	 */
	public static void prepare(Path root) throws IOException {
		Files.createDirectories(root);
		IOException failure = null;
		for (AnimationCategory category : values())
			try {
				Path directory = category.directory(root);
				if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS))
					Files.createDirectory(directory);
				if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
					throw new IOException("Category must be a directory, not a file or link: " + directory);
			} catch (IOException exception) {
				if (failure == null)
					failure = exception;
				else
					failure.addSuppressed(exception);
			}
		if (failure != null)
			throw failure;
	}
}
