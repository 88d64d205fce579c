package com.misaria.impl.util.file.main;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Class arranges main server operations from file perspective.
 *
 */
public class MisaRiaFileMainServerUtil {

    /*------------ HIDDEN CONSTRUCTOR ---------------------------*/

    private MisaRiaFileMainServerUtil() {
    }

    /*------------ STATIC METHODS ---------------------------*/

    /**
     * method responds for save given map as main server configuration file in configuration directory
     *
     * @param configurationFileAsMap map instance to store
     * @throws MisaRiaFileUtilException if needed
     */
    public static void saveMainServerConfigurationMapAsFile(Map configurationFileAsMap) throws MisaRiaFileUtilException {
        FileWriter fileWriter = null;
        try {
            //create and get main server configuration file
            String configurationFileName = "main.yml";
            File mainServerConfigurationDirectory = MisaRiaFileMainServerUtil.getMainServerConfigurationDirectory();
            // The configuration directory lies under the working directory, not its parent, and is
            // not created here. If it is missing, opening the writer fails.
            File configurationFile = new File(mainServerConfigurationDirectory.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + configurationFileName);
            //create options and instance of YAML
            DumperOptions options = new DumperOptions();
            // The platform line break makes the written YAML use the host's newline convention.
            options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
            Yaml yaml = new Yaml(options);
            //create instance of file writer
            fileWriter = new FileWriter(configurationFile);
            //dump configuration as map to string
            String configurationAsString = yaml.dumpAsMap(configurationFileAsMap);
            //write to file
            fileWriter.write(configurationAsString);
            fileWriter.flush();
        } catch (Exception t) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during saving main server configuration file caused by:", t);
        } finally {
            if (fileWriter != null) {
                try {
                    // A close failure thrown here replaces any exception already propagating from
                    // the try block.
                    fileWriter.close();
                } catch (IOException e) {
                    throw new MisaRiaFileUtilException("an unexpected error occurred during closing main server configuration file caused by:", e);
                }
            }
        }
    }

    /**
     * method responds for delete main configuration file,
     * but if not exists, method will finish it's work without any exception
     *
     * @throws MisaRiaFileUtilException if needed
     */
    public static void deleteMainServerConfigurationFile() throws MisaRiaFileUtilException {
        try {
            //create and get main server configuration file
            File file = MisaRiaFileMainServerUtil.getMainServerConfigurationDirectory();
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "main.yml");
            //try to delete file
            try {
                // File.delete() returns false instead of throwing when the file is absent. The
                // result is ignored, so a missing main.yml ends the method normally.
                file.delete();
            } catch (Exception t) {
                // Only runtime exceptions from delete(), such as SecurityException, reach this
                // handler.
                throw new MisaRiaFileUtilException("can not delete file:" + file.getAbsolutePath() + " caused by:", t);
            }
        } catch (MisaRiaFileUtilException t) {
            //rethrow exception
            throw t;
        } catch (Exception t) {
            // The preceding clause rethrows file util exceptions unchanged, so this clause wraps
            // only other failures and never double-wraps.
            throw new MisaRiaFileUtilException("an unexpected error occurred during deleting main server configuration file caused by:", t);
        }
    }

    /**
     * method reads main server configuration file into map
     *
     * @return instance of {@link Map}
     * @throws MisaRiaFileUtilException if needed
     */
    public static Map getMainServerConfigurationFileAsMap() throws MisaRiaFileUtilException {
        FileReader fileReader = null;
        try {
            //create and get main server configuration file
            File file = MisaRiaFileMainServerUtil.getMainServerConfigurationDirectory();
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "main.yml");
            //create instance of YAML
            Yaml yaml = new Yaml();
            //load all file tree
            fileReader = new FileReader(file);
            // SnakeYAML returns null for an empty document, so an empty main.yml yields a null
            // map. A top-level list or scalar fails the cast and is wrapped as a file util
            // exception.
            Map map = (Map) yaml.load(fileReader);
            return map;
        } catch (Exception t) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during reading main server configuration file caused by:", t);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    throw new MisaRiaFileUtilException("an unexpected error occurred during closing main server configuration file caused by:", e);
                }
            }
        }
    }

    /**
     * method returns configuration directory
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getMainServerConfigurationDirectory() throws MisaRiaFileUtilException {
        try {
            File path = MisaRiaFileCommonUtil.getFileFromPath(".");
            // This resolves under the working directory, while the log and SSL lookups use its
            // parent. For example, /opt/misaria/start gives /opt/misaria/start/configuration.
            return new File(path.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "configuration");
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting file reference caused by:", e);
        }
    }

    /**
     * method returns temp directory
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getMainServerTempDirectory() throws MisaRiaFileUtilException {
        try {
            File path = MisaRiaFileCommonUtil.getFileFromPath(".");
            return new File(path.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "temp");
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting file reference caused by:", e);
        }
    }

    /**
     * method deletes temp directory content recursively
     *
     * @throws MisaRiaFileUtilException if needed
     */
    public static void deleteMainServerTempDirectory() throws MisaRiaFileUtilException {
        // The lookup stays outside the try because it already throws a file util exception. Only
        // getCanonicalPath's IOException needs wrapping.
        File temp = MisaRiaFileMainServerUtil.getMainServerTempDirectory();
        try {
            MisaRiaFileCommonUtil.deleteRecursiveContent(temp.getCanonicalPath(), true);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during deleting directory:" + temp.getAbsolutePath() + " caused by:", e);
        }
    }

    /**
     * method returns main server initialize logger directory path and create properly directory if does not exits
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getInitializingLoggerDirectoryAndCreateIfDoesNotExits() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs" + MisaRiaConstants.SYSTEM_FILE_SEP + "server" + MisaRiaConstants.SYSTEM_FILE_SEP + "main");
            file = MisaRiaFileCommonUtil.createDirectoryIfNeeded(file.getCanonicalPath());
            return file;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting main server initialize logger directory path caused by:", e);
        }
    }

    /**
     * method returns file as instance used to catch logs from main server initialization process
     *
     * @param directoryPath directory path of log file
     * @param fileName      file name
     * @param fileExtension file extension
     * @return {@link File} instance to initialize logs
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getInitializingLoggerFile(String directoryPath, String fileName, String fileExtension) throws MisaRiaFileUtilException {
        try {
            // "%g" is the java.util.logging FileHandler generation placeholder. For example,
            // directory /opt/misaria/logs/server/main, name "init" and extension "log" give
            // init_%g.log, which rotates as init_0.log, init_1.log and so on.
            return new File(directoryPath + MisaRiaConstants.SYSTEM_FILE_SEP + fileName + "_%g." + fileExtension);
        } catch (Exception t) {
            throw new MisaRiaFileUtilException("can not create file to main server initialize logger caused by:", t);
        }
    }

    /**
     * method responds for return main server SSL file with given file name
     *
     * @param fileName specific SSL certificate file name
     * @return existing instance of {@link File}
     * @throws MisaRiaFileUtilException in case of problems
     */
    public static File getSSLServerFile(String fileName) throws MisaRiaFileUtilException {
        try {
            File resourcesPath = MisaRiaFileCommonUtil.getFileFromPath(".");
            resourcesPath = new File(resourcesPath.getCanonicalPath());
            // fileName is appended as given, so it may carry subdirectories below ssl/server.
            resourcesPath = new File(resourcesPath.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "server-resources" + MisaRiaConstants.SYSTEM_FILE_SEP + "ssl" + MisaRiaConstants.SYSTEM_FILE_SEP + "server" + MisaRiaConstants.SYSTEM_FILE_SEP + fileName);
            // Only existence is checked; readability and file type are not.
            if (!resourcesPath.exists()) {
                throw new MisaRiaFileUtilException("file:" + resourcesPath.getCanonicalPath() + " does not exists");
            }
            return resourcesPath;
        } catch (MisaRiaFileUtilException e) {
            //re-throw file util exception
            throw e;
        } catch (IOException e) {
            //wrap into file util exception
            throw new MisaRiaFileUtilException("an error occurred during getting file from 'server-resources' directory caused by:", e);
        }
    }

    /**
     * method responds for return directory where client connection SSL certificates are placed
     *
     * @return {@link File} instance
     * @throws MisaRiaFileUtilException if any problem has occurred
     */
    public static File getServerDefaultPathClientSSLCertificatesDirectoryAsFile() throws MisaRiaFileUtilException {
        try {
            File sslCertificatePath = MisaRiaFileCommonUtil.getFileFromPath(".");
            sslCertificatePath = new File(sslCertificatePath.getCanonicalPath());
            sslCertificatePath = new File(sslCertificatePath.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "server-resources" + MisaRiaConstants.SYSTEM_FILE_SEP + "ssl" + MisaRiaConstants.SYSTEM_FILE_SEP + "client");
            // Only existence is checked here as well.
            if (!sslCertificatePath.exists()) {
                throw new MisaRiaFileUtilException("file:" + sslCertificatePath.getCanonicalPath() + " does not exists");
            }
            return sslCertificatePath;
        } catch (MisaRiaFileUtilException e) {
            //re-throw file util exception
            throw e;
        } catch (IOException e) {
            //wrap into file util exception
            throw new MisaRiaFileUtilException("an error occurred during getting file from 'server-resources' directory caused by:", e);
        }
    }

    /**
     * method responds for reading given directory and returning files with '.crt' extension
     *
     * @param directoryPath directory where we can find SSL files
     * @return array of {@link File} as certificates candidates
     * @throws MisaRiaFileUtilException if any problem has occurred
     */
    public static File[] getSSLClientFilesFromGivenDirectory(String directoryPath) throws MisaRiaFileUtilException {
        try {
            // The given path is resolved through the common util, not against the server-resources
            // layout.
            File directory = MisaRiaFileCommonUtil.getFileFromPath(directoryPath);
            if (!directory.exists()) {
                throw new MisaRiaFileUtilException("directory:" + directory.getCanonicalPath() + " does not exists");
            }
            if (directory.isFile()) {
                throw new MisaRiaFileUtilException("given directory path:" + directory.getCanonicalPath() + " is a file, but can not be");
            }
            // The result is an empty array when no certificate matches. The listing error message
            // names 'server-resources' even though any directory may be passed.
            return directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    // The suffix test is case-sensitive, so names ending in ".CRT" are skipped.
                    if (s.endsWith(".crt")) {
                        return true;
                    }
                    return false;
                }
            });
        } catch (MisaRiaFileUtilException e) {
            //re-throw file util exception
            throw e;
        } catch (IOException e) {
            //wrap into file util exception
            throw new MisaRiaFileUtilException("an error occurred during getting file from 'server-resources' directory caused by:", e);
        }
    }
}
