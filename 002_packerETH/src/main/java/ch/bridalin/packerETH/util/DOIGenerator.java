package ch.bridalin.packerETH.util;

import ch.bridalin.tools.file.PropertyFile;
import ch.bridalin.tools.id.NextNumber;

public abstract class DOIGenerator {

    public static void initialize(String nextDOIFilePath) {
        NextNumber.initialize(nextDOIFilePath);
    }


    public static String get() {
        String doiPrefix = PropertyFile.get("eth.DOIPrefix", "(eth.DOIPrefix)-"); // Default is that the missing property is plainly included in the DOI

        try {
            return doiPrefix + NextNumber.getString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A numbering failure still returns a string ending in "(N/A)" instead of throwing, so
            // callers must check it.
            return doiPrefix + "(N/A)";
        }
    }

}
