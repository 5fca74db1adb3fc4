/*
 * Builds the background task that compiles a library and sends it to the device. On each start or
 * restart, createTask fetches the library by the hash given to setLibrary and converts it to a
 * LibraryModel. It then hands that model to two adapters: a V1 adapter that compiles and loads
 * with the configured tool paths, and a V2 adapter that compiles with fastspin. DeviceServiceTask
 * chooses between them from the selected device version.
 */
package com.melsavia.gafferscontrol.adapters.gui.deviceupload.service;

import com.melsavia.gafferscontrol.adapters.device.config.DeviceLoaderConfiguration;
import com.melsavia.gafferscontrol.adapters.device.v1.CompileAndLoadV1DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.device.v2.CompileV2DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.gui.deviceupload.task.DeviceServiceTask;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.LibraryModel;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This service uploads the library to the device:
// It gathers the prerequisite information and passes it on to the device uploader
public class DeviceLoaderService extends Service<List<String>> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceLoaderService.class);
    private final DeviceLoaderConfiguration config = new DeviceLoaderConfiguration();
    private final OperatingSystemContext operatingSystemContext = LocalMachineOperatingSystemContext.getInstance();
    private String libraryHash;

    /**
     * The hash is read only in createTask, so it must be set before start or restart; a change
     * made later affects only the next run.
     */
    public void setLibrary(String libraryHash) {
        this.libraryHash = libraryHash;
    }

    @Override
    protected Task<List<String>> createTask() {
        // createTask runs when the service is started, not inside the task, so this lookup and
        // conversion finish before any background work begins.
        LibraryQueryResponse libraryQueryResponse = BeanConfiguration
                .getLibraryUseCase()
                .apply(libraryHash);

        LibraryModel library = LibraryModel.fromQueryResponse(libraryQueryResponse);
        String fastSpinPath = getFastSpinPath();
        logger.debug("Using fastspin located at {}", fastSpinPath);
        return new DeviceServiceTask(
                operatingSystemContext,
                new CompileAndLoadV1DeviceAdapter(
                        library,
                        config.getBstcPath(),
                        config.getOpenSpinPath(),
                        config.getpLoadPath(),
                        operatingSystemContext),
                new CompileV2DeviceAdapter(
                        library,
                        fastSpinPath)
        );
    }

    private String getFastSpinPath() {
        // Every operating system other than Windows, Linux included, gets the macOS fastspin path.
        if(operatingSystemContext.getOsType() == OSType.Windows) {
            return config.getFastspinWindowsPath();
        } else {
            return config.getFastspinOSXPath();
        }
    }


}
