/*
 * Supplies the nginx log directory on Linux, which the nginx base executor uses to locate the
 * nginx.pid file; all other behaviour is inherited.
 */
package com.misaria.impl.manager.technicalprocess.executor.impl.nginx;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;
import com.misaria.impl.manager.technicalprocess.executor.impl.nginx.base.MisaRiaBaseNginxTechnicalProcessExecutor;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.io.File;
import java.io.IOException;

public class MisaRiaNginxLinuxTechnicalProcessExecutorImpl extends MisaRiaBaseNginxTechnicalProcessExecutor {

    public MisaRiaNginxLinuxTechnicalProcessExecutorImpl(MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration) {
        super(misaRiaTechnicalConfiguration);
    }

    @Override
    public File getLogDirectory() throws MisaRiaTechnicalProcessExecutorException {
        try {
            File processDirectory = MisaRiaFileUtil.getFileFromPath(misaRiaTechnicalConfiguration.getDirectory());
            // Appends the separator and "logs" to the canonical form of the configured directory,
            // e.g. a directory of /srv/nginx becomes /srv/nginx/logs where the separator is "/".
            // getCanonicalPath may throw IOException, which is wrapped below.
            return MisaRiaFileUtil.getFileFromPath(processDirectory.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs");
        } catch (IOException e) {
            throw new MisaRiaTechnicalProcessExecutorException("an error occurred during getting log directory caused by:", e);
        }
    }
}
