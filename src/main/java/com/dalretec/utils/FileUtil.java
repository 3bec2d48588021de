/*
 * Reads a whole text file into one string and pulls a single top-level attribute from a JSON file
 * as text, using the json-simple parser.
 */
package com.dalretec.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FileUtil {

    private FileUtil() {
    }

    public static String read(String fileName) throws FileNotFoundException {
        try (Scanner s = new Scanner(new File(fileName))) {
            // The end-of-input delimiter makes next() return the whole file as one token. An empty
            // file has no token, so next() throws NoSuchElementException.
            s.useDelimiter("\\Z");
            return s.next();
        }
    }

    public static String getJSONAttributeFrom(String fileName, String attributeName) throws FileNotFoundException, ParseException {
        JSONParser parser = new JSONParser();

        // typecasting the parsed content to JSONObject
        JSONObject jsonObject = (JSONObject) parser.parse(read(fileName));
        // If the attribute is absent, get returns null and toString throws NullPointerException. A
        // top-level JSON array fails the cast above.
        return jsonObject.get(attributeName).toString();
    }

}
