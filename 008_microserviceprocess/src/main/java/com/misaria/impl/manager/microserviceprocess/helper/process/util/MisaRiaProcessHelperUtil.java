/*
 * Builds a Java classpath string by walking directory trees recursively and appending each regular
 * file's full path plus the OS classpath separator to a caller's StringBuilder. The servlet
 * variant adds the temp run directory, then the Spring Boot directory; the native variant adds
 * each class loader directory first, then the temp directory. Entry order within a directory
 * follows listFiles, which is unspecified, and the built string ends with a separator whenever at
 * least one file was added. A separate method copies a microservice's content into the temp
 * directory.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.util;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.classloader.MisaRiaFileClassLoaderUtil;
import com.misaria.impl.util.os.MisaRiaOSUtil;

import java.io.File;
import java.io.PrintStream;

public class MisaRiaProcessHelperUtil {

	public static void addFilesToStringBuilderAsClassPathForServletMicroservice(StringBuilder commandBuffer,
			String microserviceName, String tempRunningClassPath, PrintStream printStream) throws Throwable {

		printStream.println(
				"adding to classpath microservice:" + microserviceName + " files from temp classpath:"
						+ tempRunningClassPath);

		File temp = MisaRiaFileUtil.getFileFromPath(tempRunningClassPath);
		File springBootStart = MisaRiaFileUtil.getMicroserviceSpringBootClassPathDirectory();

		inspectDirectoriesAndSetProperFilesToClassPath(temp, commandBuffer);
		inspectDirectoriesAndSetProperFilesToClassPath(springBootStart, commandBuffer);

	}

	/**
	 * Every CLASS_LOADER_DIRECTORY value is scanned in enum declaration order before the temp
	 * directory, so those files come first on the classpath.
	 */
	public static void addFilesToStringBuilderAsClassPathForNativeMicroservice(StringBuilder commandBuffer,
			String microserviceName, String tempRunningClassPath, PrintStream printStream) throws Throwable {

		for (MisaRiaFileClassLoaderUtil.CLASS_LOADER_DIRECTORY classLoaderDirectory : MisaRiaFileClassLoaderUtil.CLASS_LOADER_DIRECTORY.values()) {
			File file = MisaRiaFileUtil.getFileFromClassLoaderDirectory(classLoaderDirectory);
			inspectDirectoriesAndSetProperFilesToClassPath(file, commandBuffer);
		}

		printStream.println(
				"adding to classpath microservice:" + microserviceName + " files from temp classpath:"
						+ tempRunningClassPath);

		File temp = MisaRiaFileUtil.getFileFromPath(tempRunningClassPath);
		inspectDirectoriesAndSetProperFilesToClassPath(temp, commandBuffer);

	}

	public static void createTempDirectoryAndCopyMicroserviceContentIntoThem(String microserviceName,
			String tempPath, PrintStream printStream) throws Throwable {

		printStream.println("copying microservice:" + microserviceName + " files to temp classpath:" + tempPath);

		MisaRiaFileUtil.copyMicroserviceContentToDirectory(microserviceName, tempPath);

	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read; that case adds
	 * nothing rather than failing. Subdirectories are recursed into, so files at any depth are
	 * added.
	 */
	private static void inspectDirectoriesAndSetProperFilesToClassPath(File file, StringBuilder commandBuffer)
			throws Throwable {

		File[] files = file.listFiles();

		if (files != null) {

			for (File temp : files) {

				if (temp.isDirectory()) {
					inspectDirectoriesAndSetProperFilesToClassPath(temp, commandBuffer);
				} else {
					appendFileNameAndPathAsClassPathIntoCommandBuffer(temp, commandBuffer);
				}

			}

		}

	}

	/**
	 * Entry is parent path, SYSTEM_FILE_SEP, file name, classpath separator; if those separators
	 * are / and :, file a.jar in /tmp/x appends /tmp/x/a.jar: to the buffer.
	 */
	private static void appendFileNameAndPathAsClassPathIntoCommandBuffer(File file, StringBuilder commandBuffer)
			throws Throwable {
		String classPathFileSeparator = MisaRiaOSUtil.getClassPathFileSeparatorBasedOnOSType();
		String additionalLibPath = file.getParent();
		commandBuffer.append(
				additionalLibPath + MisaRiaConstants.SYSTEM_FILE_SEP + file.getName() + classPathFileSeparator);
	}

}
