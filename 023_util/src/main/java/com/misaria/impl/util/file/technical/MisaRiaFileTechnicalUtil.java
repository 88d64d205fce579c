/*
 * Reads one YAML configuration for the given OS type from each subfolder of a technical folder
 * that sits beside the working directory. Each loaded map also gets the canonical path of its OS
 * folder under the key directory. The maps are returned as an array, and any IOException is
 * rethrown as MisaRiaFileUtilException.
 */
package com.misaria.impl.util.file.technical;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Represents util methods for misaria files.
 *
 */
public class MisaRiaFileTechnicalUtil {

    /**
     * Disable creation of object instance.
     */
    private MisaRiaFileTechnicalUtil() {
    }

    /**
     * Method for retrieving configuration for technical processes as Maps.
     *
     * @param osType os type from command line parameters.
     * @return {@link Map[]} of the technical process configurations.
     * @throws MisaRiaFileUtilException exception occurred during operation.
     */
    public static Map[] getTechnicalProcessConfigurationByOSTypeAsMaps(String osType) throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            // Canonicalising first gives getParent a full path to work on, e.g. /opt/app/bin has
            // parent /opt/app.
            file = new File(file.getCanonicalPath());
            // For a working directory of /opt/app/bin this yields /opt/app/technical/.
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "technical" + MisaRiaConstants.SYSTEM_FILE_SEP);
            // listFiles returns null when the path is not a readable directory; that case and an
            // empty folder both fall through to the empty array below.
            File files[] = file.listFiles();
            if (files != null && files.length > 0) {
                List<Map> resultList = new ArrayList<Map>();
                for (File f : files) {
                    // Plain files are skipped, so only subfolders contribute a map.
                    if (f.isDirectory()) {
                        file = MisaRiaFileCommonUtil.getFileFromPath(f.getAbsolutePath() + MisaRiaConstants.SYSTEM_FILE_SEP + osType + MisaRiaConstants.SYSTEM_FILE_SEP + "configuration.yml");
                        Yaml yaml = new Yaml();
                        FileReader yamlReader = new FileReader(file);
                        Map map = (Map) yaml.load(yamlReader);
                        // For example, /opt/app/technical/x/linux, which tells callers which
                        // folder the configuration was read from.
                        map.put("directory", MisaRiaFileCommonUtil.getFileFromPath(f.getAbsolutePath() + MisaRiaConstants.SYSTEM_FILE_SEP + osType).getCanonicalPath());
                        resultList.add(map);
                    }
                }
                return resultList.toArray(new Map[0]);
            }
            return new Map[0];
        } catch (final IOException ex) {
            throw new MisaRiaFileUtilException("an error occurred during getting external resources configuration caused by:", ex);
        }
    }
}
