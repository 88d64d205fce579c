/*
 * Checks that saving a map as a microservice's configuration rewrites the file on disk. It also
 * checks that a second save whose PROPERTIES value is a closed Socket reports failure while the
 * file keeps the first save's value. The configuration is registered in the shared main server
 * container first, so the function can find the microservice by name. The helper properties()
 * reads the written file back for the assertions, and the finally block deletes the file and its
 * directory so the test leaves nothing on disk.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A microservice's configuration file replaced from a map; a map that cannot be saved leaves the file it had.
 */
class MisaRiaSetMicroserviceConfigurationAsMapFunctionImplTest {

    private static final String NAME = "set-configuration";

    @Test
    void theMapReplacesTheFileAndAMapThatCannotBeSavedLeavesTheOldOne() throws Exception {
        // The NATIVE type set here also gives the configuration file name that properties() reads
        // back.
        MisaRiaMicroserviceConfiguration configuration = new MisaRiaMicroserviceConfiguration();
        configuration.setMisaRiaCommonMicroserviceType(MisaRiaCommonMicroserviceType.NATIVE);
        MisaRiaMainServerContainer.getInstance().addMicroserviceConfiguration(NAME, configuration);
        MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl function = new MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl(
                null, null, null, null, null, null, null, false, false, 5000);
        try {
            MisaRiaOperationOnMicroserviceStatusDetail saved = function.doFunction(new Object[]{NAME, Map.of("PROPERTIES", Map.of("primaryJvmOptions", "-Xmx64m"))});
            assertEquals(null, saved.getThrowableAsString());
            assertEquals("-Xmx64m", properties().get("primaryJvmOptions"));

            Socket closed = new Socket();
            closed.close();
            // The assertion below passes only if this failed save left the file as the first call
            // wrote it, with -Xmx64m still in PROPERTIES.
            MisaRiaOperationOnMicroserviceStatusDetail refused = function.doFunction(new Object[]{NAME, Map.of("PROPERTIES", closed)});
            assertEquals(Boolean.FALSE, refused.getExecutedCorrectly());
            assertEquals("-Xmx64m", properties().get("primaryJvmOptions"));
        } finally {
            MisaRiaFileUtil.deleteMicroserviceConfigurationFile(NAME);
            MisaRiaFileUtil.getMicroserviceDirectoryBeforeStartApplicationContainer(NAME).delete();
        }
    }

    private static Map properties() throws Exception {
        return (Map) MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(NAME,
                MisaRiaCommonMicroserviceType.NATIVE.getConfigurationFileName()).get("PROPERTIES");
    }
}
