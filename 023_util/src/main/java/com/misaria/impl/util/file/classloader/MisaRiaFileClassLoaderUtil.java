package com.misaria.impl.util.file.classloader;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.io.IOException;

/**
 * Class object is responsible for returning files used during class loading process
 *
 */
public class MisaRiaFileClassLoaderUtil {

    /*------------ ENUMERATIONS ------------------------------*/

    /**
     * enumeration class responds for style of potential directories in project structure
     */
    public enum CLASS_LOADER_DIRECTORY {
        /**
         * third party libraries reference
         */
        THIRD_PARTY_EXTENSION(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "third-party-extension"),
        /**
         * resources reference
         */
        RESOURCES(MisaRiaConstants.SYSTEM_FILE_SEP +"server-resources"),
        /**
         * MisaRia libraries reference
         */
        SELF(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "self"),
        /**
         * Common libraries reference
         */
        COMMON(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "common"),
        /**
         * patches
         */
        PATCH(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "patch"),
        /**
         * external dependencies
         */
        EXTERNAL(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "external"),
        /**
         * reference to spring boot libraries
         */
        SPRING_BOOT(MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "spring-boot-starter")
        ;

        /*------------ ENUMERATION FIELDS ------------------------------*/

        /**
         * os path
         */
        private String path;

        /*------------ ENUMERATION CONSTRUCTOR ------------------------------*/

        CLASS_LOADER_DIRECTORY(String path) {
            // The path always begins with the file separator and is resolved against the parent of
            // the working directory, never the working directory itself.
            this.path = path;
        }

        /*------------ ENUMERATION GETTERS ------------------------------*/

        /**
         * @return os path
         */
        public String getPath() {
            return path;
        }
    }

    /*------------ PATHS ---------------------------------------*/

    /**
     * spring boot directory path
     */
    private static final String MICROSERVICE_SPRING_BOOT_CLASSPATH_DIRECTORY = MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "spring-boot-starter";
    /**
     * directory that is responsible as the side package starting point
     */
    private static final String MICROSERVICE_CLASSPATH_START_DIRECTORY = MisaRiaConstants.SYSTEM_FILE_SEP + "lib";

    /*------------ HIDDEN CONSTRUCTOR ---------------------------*/

    private MisaRiaFileClassLoaderUtil() {
    }

    /*------------ STATIC METHODS ---------------------------*/

    /**
     * determine file using given parameter
     *
     * @param classLoaderDirectory indicator
     * @return instance of {@link File} with specific path
     * @throws MisaRiaFileUtilException if something went wrong
     */
    public static File getFileFromClassLoaderDirectory(CLASS_LOADER_DIRECTORY classLoaderDirectory) throws MisaRiaFileUtilException {
        try {
            File path = MisaRiaFileCommonUtil.getFileFromPath(".");
            // Resolving to the canonical path first makes getParent() return the real directory
            // above the working directory, since the raw "." path would not resolve "." or ".."
            // segments. For example, /opt/misaria/start gives /opt/misaria.
            path = new File(path.getCanonicalPath());
            // Enum paths begin with a separator, so plain concatenation forms a valid path. For
            // example, /opt/misaria plus COMMON gives /opt/misaria/server-lib/common.
            return new File(path.getParent() + classLoaderDirectory.getPath());
        } catch (IOException e) {
            // This message names the third party lib for every enum value, not only
            // THIRD_PARTY_EXTENSION.
            throw new MisaRiaFileUtilException("an error occurred during getting third party lib path caused by:", e);
        }
    }

    /**
     * determine file using given parameter
     *
     * @param classPath class path
     * @return instance of {@link File} with specific path
     * @throws MisaRiaFileUtilException if something went wrong
     */
    public static File getFileFromClassLoaderDirectory(String classPath) throws MisaRiaFileUtilException {
        try {
            File path = MisaRiaFileCommonUtil.getFileFromPath(".");
            path = new File(path.getCanonicalPath());
            // The class path is appended without a separator, so it must begin with one. "lib"
            // would give /opt/jlupinlib instead of /opt/misaria/lib.
            return new File(path.getParent() + classPath);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting third party lib path caused by:", e);
        }
    }

    /**
     * method returns spring boot jar package path
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getMicroserviceSpringBootClassPathDirectory() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            // The constant holds the same relative path as the SPRING_BOOT enum value, so both
            // calls resolve the same directory.
            return new File(file.getParent() + MICROSERVICE_SPRING_BOOT_CLASSPATH_DIRECTORY);

        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting spring boot class path directory caused by:",
                    e);
        }
    }

    /**
     * method returns microservice start classpath directory
     *
     * @return instance of {@link File} as directory
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getMicroserviceClassPathStartDirectory() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            // Unlike the other lookups, this one resolves under the working directory itself and
            // not its parent. For example, /opt/misaria/start gives /opt/misaria/start/lib.
            return new File(file.getCanonicalPath() + MICROSERVICE_CLASSPATH_START_DIRECTORY);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting microservice start directory reference caused by:",
                    e);
        }
    }
}
