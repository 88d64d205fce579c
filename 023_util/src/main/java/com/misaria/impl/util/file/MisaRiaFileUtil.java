/*
 * Gathers the file-handling operations of several utility classes behind one set of static entry
 * points. Each method hands its arguments unchanged to a single method of MisaRiaFileZipUtil,
 * MisaRiaFileCommonUtil, MisaRiaFileMainServerUtil, MisaRiaFileMicroserviceUtil,
 * MisaRiaFileTechnicalUtil, MisaRiaFileClassLoaderUtil or MisaRiaFileErrorUtil, and returns that
 * method's result as is. The class has no fields, so it shares no state between calls. The only
 * order of calls a caller must keep is for lock channels: the MisaRiaLockChannel from
 * getLockFileStructure goes to the read, write and reset methods and then to
 * closeMisaRiaLockChannel. Exceptions thrown by a delegate pass straight through, with no wrapping
 * or logging here.
 */
package com.misaria.impl.util.file;

import com.misaria.impl.util.file.classloader.MisaRiaFileClassLoaderUtil;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.common.structure.MisaRiaLockChannel;
import com.misaria.impl.util.file.error.MisaRiaFileErrorUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.file.main.MisaRiaFileMainServerUtil;
import com.misaria.impl.util.file.microservice.MisaRiaFileMicroserviceUtil;
import com.misaria.impl.util.file.technical.MisaRiaFileTechnicalUtil;
import com.misaria.impl.util.file.zip.MisaRiaFileZipUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Methods are grouped by delegate in this order: zip, common file operations, main server,
 * microservice, technical, class loader, error. Exposing a new delegate operation means adding a
 * matching forwarder here by hand.
 */
public class MisaRiaFileUtil
{
    /**
     * Private and empty, so the class cannot be instantiated from outside; every member is static
     * and needs no instance.
     */
    private MisaRiaFileUtil()
    {
    }

    /**
     * The argument order is source folder, then destination zip. The delegate method is named
     * zipFolder, not zipFolderToFile, so searching for this name alone will not find it.
     */
    public static void zipFolderToFile( String srcFolderPath, String destZipFilePath )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileZipUtil.zipFolder( srcFolderPath, destZipFilePath );
    }

    /**
     * Unlike zipping, unzipping also takes microserviceName as its first argument. This class
     * neither checks nor uses it and passes all three strings on in the same order.
     */
    public static void unzipFileToFolder( String microserviceName, String sourceFilePath, String destinationDirectoryPath )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileZipUtil.unzipFileToFolder( microserviceName, sourceFilePath, destinationDirectoryPath );
    }

    /**
     * The source path comes first and the destination second, as in moveDirectoryContentTo below.
     * Swapping them at a call site still compiles, because both are String.
     */
    public static void copyDirectoryContent( String srcPath, String destPath ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.copyDirectoryContent( srcPath, destPath );
    }

    /**
     * There are two overloads. This one passes no logger, while the next passes the given
     * MisaRiaLogger through, so any difference in what gets logged is decided by the delegate.
     */
    public static void deleteRecursive( String path ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.deleteRecursive( path );
    }

    public static void deleteRecursive( String path, MisaRiaLogger misaRiaLogger ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.deleteRecursive( path, misaRiaLogger );
    }

    /**
     * exceptionOnNotDelete is passed on as given. Whether a failed deletion throws or is skipped
     * depends on how MisaRiaFileCommonUtil reads the flag.
     */
    public static void deleteRecursiveContent( String path, boolean exceptionOnNotDelete )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.deleteRecursiveContent( path, exceptionOnNotDelete );
    }

    public static void moveDirectoryContentTo( String sourceDirectoryPath, String destinationDirectoryPath )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.moveDirectoryContentTo( sourceDirectoryPath, destinationDirectoryPath );
    }

    /**
     * One of only two methods in this class that declare no checked exception; the other is
     * getFileErrorName. Callers need no try block here, but if the delegate's signature gains a
     * checked exception, this method must change too.
     */
    public static File getFileFromPath( String path )
    {
        return MisaRiaFileCommonUtil.getFileFromPath( path );
    }

    public static File createDirectoryIfNeeded( String path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded( path );
    }

    /**
     * The String and File overloads reach separate delegate overloads. They can only be kept
     * consistent in MisaRiaFileCommonUtil.
     */
    public static File createDirectoryIfNeeded( File directory ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded( directory );
    }

    /**
     * Like createDirectoryIfNeeded, the String and File overloads of isDirectoryExists,
     * isFileExists, createNewFile, createFileIfNeeded and
     * getOnlySubdirectoriesFromDirectoryAsFileArray each reach their own delegate overload, so how
     * the two argument kinds compare can only be seen there.
     */
    public static boolean isDirectoryExists( String pathToDirectory ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isDirectoryExists( pathToDirectory );
    }

    public static boolean isDirectoryExists( File directory ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isDirectoryExists( directory );
    }

    public static boolean isFileExists( String pathToFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isFileExists( pathToFile );
    }

    public static boolean isFileExists( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isFileExists( file );
    }

    /**
     * isExists and isDirectory take only a File and have no String overloads, so a caller holding
     * a path must first build the File, for example through getFileFromPath.
     */
    public static boolean isExists( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isExists( file );
    }

    public static boolean isDirectory( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isDirectory( file );
    }

    /**
     * The public name adds IfExists, but the delegate is deleteFileOrEmptyDirectory. The boolean
     * is the delegate's return value, unchanged.
     */
    public static boolean deleteIfExistsFileOrEmptyDirectory( String path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.deleteFileOrEmptyDirectory( path );
    }

    public static boolean deleteIfExistsFileOrEmptyDirectory( File path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.deleteFileOrEmptyDirectory( path );
    }

    /**
     * This class takes no lock itself for any write method. Whatever locking happens is done in
     * the delegate, and this is the only write method whose name promises it.
     */
    public static void writeStringToFileWithLocking( String content, File file ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeStringToFileWithLocking( content, file );
    }

    public static boolean isEmptyDirectory( String path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.isEmptyDirectory( path );
    }

    public static File[] getFilesFromDirectory( String path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getFilesFromDirectory( path );
    }

    /**
     * Reads and writes come in NIO and non-NIO pairs, and each pair member forwards to its own
     * delegate method. Text written by one variant comes back the same through the other only if
     * the two delegate methods encode it the same way.
     */
    public static String readStringContentFromFileByNIO( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.readStringContentFromFileByNIO( file );
    }

    public static void writeStringToFileByNIO( String content, File file ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeStringToFileByNIO( content, file );
    }

    public static String readStringContentFromFile( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.readStringContentFromFile( file );
    }

    public static void writeStringToFile( String content, File file ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeStringToFile( content, file );
    }

    /**
     * The byte[] variants mirror the String ones: writeBytesToFileByNIO pairs with
     * readAllBytesFromFileByNIO, and writeBytesToFile pairs with readAllBytesFromFile.
     */
    public static void writeBytesToFileByNIO( byte[] content, File outputFile ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeBytesToFileByNIO( content, outputFile );
    }

    public static byte[] readAllBytesFromFileByNIO( File inputFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.readAllBytesFromFileByNIO( inputFile );
    }

    public static void writeBytesToFile( byte[] content, File outputFile ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeBytesToFile( content, outputFile );
    }

    public static byte[] readAllBytesFromFile( File inputFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.readAllBytesFromFile( inputFile );
    }

    /**
     * extPattern reaches the delegate uninterpreted, so its expected form is fixed there. This
     * method returns a List, while the other directory-listing methods return File arrays.
     */
    public static List<File> getFilesFromDirectoryByExtension( String path, String extPattern )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getFilesFromDirectoryByExtension( path, extPattern );
    }

    /**
     * Returns a File[] like getFilesFromDirectory, but the File and String overloads go to
     * separate delegate overloads.
     */
    public static File[] getOnlySubdirectoriesFromDirectoryAsFileArray( File directory )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getOnlySubdirectoriesFromDirectoryAsFileArray( directory );
    }

    public static File[] getOnlySubdirectoriesFromDirectoryAsFileArray( String directoryPath )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getOnlySubdirectoriesFromDirectoryAsFileArray( directoryPath );
    }

    /**
     * createNewFile and createFileIfNeeded forward to different delegate methods, so any
     * difference between them for a file that already exists lies in MisaRiaFileCommonUtil.
     */
    public static File createNewFile( String pathToFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createNewFile( pathToFile );
    }

    public static File createNewFile( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createNewFile( file );
    }

    public static File createFileIfNeeded( String pathToFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createFileIfNeeded( pathToFile );
    }

    public static File createFileIfNeeded( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.createFileIfNeeded( file );
    }

    /**
     * Takes the parent as a File and the child as a String name, and hands both on unchanged.
     */
    public static File getProperSubdirectoryFromDirectory( File directory, String subdirectoryName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getProperSubdirectoryFromDirectory( directory, subdirectoryName );
    }

    /**
     * This class keeps no reference to the returned channel. The caller holds it and is the one to
     * hand it to closeMisaRiaLockChannel.
     */
    public static MisaRiaLockChannel getLockFileStructure( File file ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getLockFileStructure( file );
    }

    /**
     * String-path counterpart of the File overload above. The same rule applies: the caller owns
     * the returned channel.
     */
    public static MisaRiaLockChannel getLockFileStructure( String pathToFile ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.getLockFileStructure( pathToFile );
    }

    /**
     * Last step of the lock-channel sequence. The channel from getLockFileStructure is used by the
     * write, read and reset methods below and then passed here. This class tracks none of these
     * channels, so it does nothing to release one that is never passed here.
     */
    public static void closeMisaRiaLockChannel( MisaRiaLockChannel misaRiaLockChannel ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.closeMisaRiaLockChannel( misaRiaLockChannel );
    }

    /**
     * Takes the caller's channel rather than a File, so it is only meaningful between
     * getLockFileStructure and closeMisaRiaLockChannel.
     */
    public static void writeStringToOpenFileChannel( String content, MisaRiaLockChannel misaRiaLockChannel )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.writeStringToOpenFileChannel( content, misaRiaLockChannel );
    }

    public static String readStringContentFromOpenFileChannel( MisaRiaLockChannel misaRiaLockChannel )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileCommonUtil.readStringContentFromOpenFileChannel( misaRiaLockChannel );
    }

    /**
     * Works on the same channel object as the read and write methods. This class enforces no order
     * among reset, read and write, so that order is left to the caller.
     */
    public static void resetRandomAccessFile( MisaRiaLockChannel misaRiaLockChannel ) throws MisaRiaFileUtilException
    {
        MisaRiaFileCommonUtil.resetRandomAccessFile( misaRiaLockChannel );
    }

    /**
     * The Map is raw, so its keys and values are not type-checked at compile time. No file path is
     * passed, so where the file goes is fixed by MisaRiaFileMainServerUtil.
     */
    public static void saveMainServerConfigurationMapAsFile( Map configurationFileAsMap )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMainServerUtil.saveMainServerConfigurationMapAsFile( configurationFileAsMap );
    }

    public static void deleteMainServerConfigurationFile() throws MisaRiaFileUtilException
    {
        MisaRiaFileMainServerUtil.deleteMainServerConfigurationFile();
    }

    /**
     * Returns a raw Map, so callers must cast its entries themselves.
     */
    public static Map getMainServerConfigurationFileAsMap() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getMainServerConfigurationFileAsMap();
    }

    /**
     * Both this method and deleteMainServerTempDirectory take no arguments, so both work on
     * whatever directory the delegate resolves.
     */
    public static File getMainServerTempDirectory() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getMainServerTempDirectory();
    }

    public static void deleteMainServerTempDirectory() throws MisaRiaFileUtilException
    {
        MisaRiaFileMainServerUtil.deleteMainServerTempDirectory();
    }

    /**
     * Takes no path, unlike getInitializingLoggerFile below, which is given the directory, name
     * and extension as three separate strings.
     */
    public static File getInitializingLoggerDirectoryAndCreateIfDoesNotExits() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getInitializingLoggerDirectoryAndCreateIfDoesNotExits();
    }

    public static File getInitializingLoggerFile( String directoryPath, String fileName, String fileExtension )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getInitializingLoggerFile( directoryPath, fileName, fileExtension );
    }

    /**
     * The server file is looked up by file name alone, while client files come from a directory
     * the caller supplies. getServerDefaultPathClientSSLCertificatesDirectoryAsFile returns a
     * directory without taking any argument.
     */
    public static File getSSLServerFile( String fileName ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getSSLServerFile( fileName );
    }

    public static File[] getSSLClientFilesFromGivenDirectory( String directoryPath ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getSSLClientFilesFromGivenDirectory( directoryPath );
    }

    public static File getServerDefaultPathClientSSLCertificatesDirectoryAsFile() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMainServerUtil.getServerDefaultPathClientSSLCertificatesDirectoryAsFile();
    }

    /**
     * sessionId alone identifies the temp directory here; for the temp zip file below, sessionId
     * is combined with microserviceName.
     */
    public static void deleteTempDirectoryBasedOnSessionId( String sessionId ) throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteTempDirectoryBasedOnSessionId( sessionId );
    }

    public static File getTempMicroserviceZipFile( String sessionId, String microserviceName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getTempMicroserviceZipFile( sessionId, microserviceName );
    }

    /**
     * The before and after start-application-container variants forward to separate delegate
     * methods. This class does not know which phase the caller is in, so choosing the right
     * variant is up to the caller.
     */
    public static File getMicroserviceDirectoryBeforeStartApplicationContainer( String microserviceName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceDirectoryBeforeStartApplicationContainer( microserviceName );
    }

    public static File getMicroserviceDirectoryAfterStartApplicationContainer( String microserviceName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceDirectoryAfterStartApplicationContainer( microserviceName );
    }

    public static File getMainServerStorageDirectoryFromMicroserviceDirectory( String microserviceName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMainServerStorageDirectoryFromMicroserviceDirectory( microserviceName );
    }

    /**
     * Three content-deletion methods follow: old temp directories, the temp directory, and the
     * bad-log directory. Each takes only the microservice name.
     */
    public static void deleteOldMicroserviceTempDirectoriesContent( String microserviceName )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteOldMicroserviceTempDirectoriesContent( microserviceName );
    }

    public static void deleteMicroserviceTempDirectoryContent( String microserviceName )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteMicroserviceTempDirectoryContent( microserviceName );
    }

    public static void deleteMicroserviceBadLogDirectoryContent( String microserviceName )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteMicroserviceBadLogDirectoryContent( microserviceName );
    }

    public static File getMicroserviceStartTempDirectory( String microserviceName ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceStartTempDirectory( microserviceName );
    }

    public static File[] getAllMicroservicesDirectoryFileList() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getAllMicroservicesDirectoryFileList();
    }

    public static File getMicroserviceDirectoryAndCreateItIfDoesNotExists( String microserviceName )
            throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceDirectoryAndCreateItIfDoesNotExists( microserviceName );
    }

    /**
     * printStream is passed on unchanged. This is the only method here that takes a PrintStream;
     * deleteRecursive takes a MisaRiaLogger instead.
     */
    public static void deleteMicroserviceContent( String microserviceName, PrintStream printStream )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteMicroserviceContent( microserviceName, printStream );
    }

    public static void deleteMicroserviceDirectoryAndContent( String microserviceName ) throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteMicroserviceDirectoryAndContent( microserviceName );
    }

    /**
     * Both configuration getters take a file name, but deleteMicroserviceConfigurationFile below
     * takes only the microservice name, so it cannot be pointed at one particular named file
     * through this class.
     */
    public static Map getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(
            String microserviceName, String fileName ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(
                microserviceName, fileName );
    }

    public static Map getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer( String microserviceName,
            String fileName ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(
                microserviceName, fileName );
    }

    public static void deleteMicroserviceConfigurationFile( String microserviceName )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.deleteMicroserviceConfigurationFile( microserviceName );
    }

    /**
     * The argument order is name, map, file name, unlike the getters, which take name then file
     * name. Because the Map is raw, any map type is accepted.
     */
    public static void saveMicroserviceConfigurationMapAsFile( String microserviceName, Map configurationFileAsMap,
            String fileName ) throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.saveMicroserviceConfigurationMapAsFile( microserviceName, configurationFileAsMap,
                fileName );
    }

    /**
     * archiveMicroservice and copyMicroserviceContentToDirectory identify the microservice by
     * name. The copy's destination is a String path, not a File.
     */
    public static void archiveMicroservice( String microserviceName ) throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.archiveMicroservice( microserviceName );
    }

    public static void copyMicroserviceContentToDirectory( String microserviceName, String directory )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.copyMicroserviceContentToDirectory( microserviceName, directory );
    }

    /**
     * MEMORY_ERROR_TYPE is nested in MisaRiaFileMicroserviceUtil, so code calling this facade still
     * compiles against that class.
     */
    public static void saveMicroserviceMemoryErrorContentToProperFile( String microserviceName,
            MisaRiaFileMicroserviceUtil.MEMORY_ERROR_TYPE memoryErrorType, Throwable th )
            throws MisaRiaFileUtilException
    {
        MisaRiaFileMicroserviceUtil.saveMicroserviceMemoryErrorContentToProperFile( microserviceName, memoryErrorType, th );
    }

    /**
     * basePath is passed on as given. By contrast,
     * getMicroserviceDirectoryAndCreateItIfDoesNotExists takes only the name and leaves the base
     * location to the delegate.
     */
    public static File getMicroserviceDirectoryAndCreateIfDoesNotExistsBasedOnGivenPath( String basePath,
            String microserviceName ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroserviceDirectoryAndCreateIfDoesNotExistsBasedOnGivenPath( basePath,
                microserviceName );
    }

    /**
     * Returns a File[] like getAllMicroservicesDirectoryFileList. Both take no arguments but
     * forward to different delegate methods.
     */
    public static File[] getMicroservicesNamesAsFileArray() throws MisaRiaFileUtilException
    {
        return MisaRiaFileMicroserviceUtil.getMicroservicesNamesAsFileArray();
    }

    /**
     * The only call into MisaRiaFileTechnicalUtil. It returns an array of raw Maps chosen by
     * osType, which is passed as a String.
     */
    public static Map[] getTechnicalProcessConfigurationByOSTypeAsMaps( String osType )
            throws MisaRiaFileUtilException

    {
        return MisaRiaFileTechnicalUtil.getTechnicalProcessConfigurationByOSTypeAsMaps( osType );
    }

    /**
     * CLASS_LOADER_DIRECTORY is nested in MisaRiaFileClassLoaderUtil, the same kind of coupling as
     * MEMORY_ERROR_TYPE.
     */
    public static File getFileFromClassLoaderDirectory(
            MisaRiaFileClassLoaderUtil.CLASS_LOADER_DIRECTORY classLoaderDirectory ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileClassLoaderUtil.getFileFromClassLoaderDirectory( classLoaderDirectory );
    }

    /**
     * String overload of the enum-based method above. It reaches a different delegate overload, so
     * the two can resolve paths differently.
     */
    public static File getFileFromClassLoaderDirectory( String path ) throws MisaRiaFileUtilException
    {
        return MisaRiaFileClassLoaderUtil.getFileFromClassLoaderDirectory( path );
    }

    /**
     * Like the Spring Boot variant below, this getter takes no arguments, so the returned
     * directory depends only on the delegate.
     */
    public static File getMicroserviceClassPathStartDirectory() throws MisaRiaFileUtilException
    {
        return MisaRiaFileClassLoaderUtil.getMicroserviceClassPathStartDirectory();
    }

    public static File getMicroserviceSpringBootClassPathDirectory() throws MisaRiaFileUtilException
    {
        return MisaRiaFileClassLoaderUtil.getMicroserviceSpringBootClassPathDirectory();
    }

    /**
     * message and fileName go to MisaRiaFileErrorUtil as given. getFileErrorName below is one of
     * the two forwarders here that declare no checked exception.
     */
    public static void saveLogError( String message, String fileName ) throws MisaRiaFileUtilException
    {
        MisaRiaFileErrorUtil.saveLogError( message, fileName );
    }

    public static String getFileErrorName( String fileName )
    {
        return MisaRiaFileErrorUtil.getFileErrorName( fileName );
    }

    /**
     * The memory-error getters below each forward to MisaRiaFileErrorUtil with no arguments.
     */
    public static File getMemoryErrorsPathAndCreateIfDoesNotExits() throws MisaRiaFileUtilException
    {
        return MisaRiaFileErrorUtil.getMemoryErrorsPathAndCreateIfDoesNotExits();
    }

    public static File getMemoryErrorsArchivePathAndCreateIfDoesNotExits() throws MisaRiaFileUtilException
    {
        return MisaRiaFileErrorUtil.getMemoryErrorsArchivePathAndCreateIfDoesNotExits();
    }

    /**
     * Unlike the two getters above, getMemoryRestartLogPath and getProcessStartLogPath lack
     * AndCreateIfDoesNotExits in their names. The File each one returns is built entirely by the
     * delegate.
     */
    public static File getMemoryRestartLogPath() throws MisaRiaFileUtilException
    {
        return MisaRiaFileErrorUtil.getMemoryRestartLogPath();
    }

    public static File getProcessStartLogPath() throws MisaRiaFileUtilException
    {
        return MisaRiaFileErrorUtil.getProcessStartLogPath();
    }
}
