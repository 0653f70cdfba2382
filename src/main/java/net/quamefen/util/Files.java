package net.quamefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File utility methods.
 */
public class Files {

	private Files() {}

	/** Writes the object to the file by Java serialization. */
	public static void serialize(File file, Object o) throws IOException {
		// An existing file is overwritten. The stream and file are closed even if writeObject
		// throws.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		}
	}

	/** Reads an object from the file by Java serialization. */
	public static Object deserialize(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	/**
	 * Splits a path into its parent (null if none), its name without the
	 * extension, and the extension (empty if none), e.g. conf/db.json gives
	 * { conf, db, json }.
	 */
	public static String[] splitPath(File file) {
		// getName is only the last path element, so the parent part is never split.
		String name = file.getName();
		// Only the last dot counts: "a.tar.gz" gives { parent, a.tar, gz }, and ".profile" gives
		// an empty name with extension "profile".
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return new String[] { file.getParent(), name, "" };
		return new String[] { file.getParent(), name.substring(0, dot), name.substring(dot + 1) };
	}
}
