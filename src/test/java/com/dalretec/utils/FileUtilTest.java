package com.dalretec.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** L3: FileUtil.read and FileUtil.getJSONAttributeFrom. */
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String text) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void readsTheWholeFileAndItsJsonAttributes() throws Exception {
        String json = "{\"name\": \"bucket\",\n \"size\": 3,\n \"tags\": {\"a\": 1}}";
        String path = file(json);
        assertEquals(json, FileUtil.read(path));
        assertEquals("bucket", FileUtil.getJSONAttributeFrom(path, "name"));
        assertEquals("3", FileUtil.getJSONAttributeFrom(path, "size"));
        assertEquals("{\"a\":1}", FileUtil.getJSONAttributeFrom(path, "tags"));
    }

    @Test
    public void errorPaths() throws Exception {
        assertThrows(NoSuchElementException.class, () -> FileUtil.read(file("")));
        assertThrows(FileNotFoundException.class, () -> FileUtil.read(folder.getRoot() + "/absent.json"));
        String path = file("{\"name\": \"bucket\"}");
        assertThrows(NullPointerException.class, () -> FileUtil.getJSONAttributeFrom(path, "size"));
    }
}
