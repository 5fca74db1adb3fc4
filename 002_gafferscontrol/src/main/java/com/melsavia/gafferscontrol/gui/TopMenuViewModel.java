/*
 * Provides the menu's commands. The firmware command runs off the FX thread: it asks for a .bin
 * file through a dialog run on the FX thread, then creates a DeviceFirmwareService for that file
 * with toast handlers and starts it. The download command opens the API wizard's download dialog.
 */
package com.melsavia.gafferscontrol.gui;

import com.melsavia.gafferscontrol.device.service.DeviceFirmwareService;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TopMenuViewModel implements ViewModel {
	
    @InjectScope
    private ApplicationScope appScope;
    /** The running update: its task refers to it only weakly, so the handlers fire only while it is held here. */
    private DeviceFirmwareService service;

    ApplicationScope getApplicationScope() {
        return appScope;
    }

	DelegateCommand getFirmwareCommand() {
		return firmwareCommand;
	}
	/**
	 * The true flag makes DelegateCommand run action in the background. That is why the dialog is
	 * wrapped in a FutureTask, so that get can wait for it without blocking the FX thread.
	 */
	private final DelegateCommand firmwareCommand = new DelegateCommand(() -> new Action() {
		@Override
		protected void action() {
			File file = null;
			final FutureTask<File> fileChooserTask = new FutureTask<>(() -> {
				final String extension = "*.bin";
				final FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Choose Firmware File");
				// Starts in the user's home directory; the *.bin filter is listed first, and the
				// second one lets the user pick any file.
				fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
				fileChooser.getExtensionFilters().setAll(
						new FileChooser.ExtensionFilter("Firmware Files (" + extension + ")", extension),
						new FileChooser.ExtensionFilter("All Files (*)", "*"));

				// The dialog is owned by a new Stage that is never shown, and it returns null when
				// cancelled.
				return fileChooser.showOpenDialog(new Stage());
			});
			try {
				Platform.runLater(fileChooserTask);
				file = fileChooserTask.get();
			} catch (InterruptedException | ExecutionException e) {
				// If waiting fails, file stays null and the user sees the no-file toast.
				e.printStackTrace();
			}
			try {
				if (file != null) {
					Platform.runLater(() -> {
						appScope.showToast("Firmware Update", "Starting firmware update", false);
					});
					service = new DeviceFirmwareService();
					service.setFirmwarePath(file.toPath());
					service.setOnSucceeded(event -> Platform.runLater(() -> appScope.showToast("Firmware Update", "Firmware update succeeded", false)));
					// The failure toast shows the service's last message, which DeviceServiceTask
					// sets through updateMessage, for example No Device Port Selected.
					service.setOnFailed(event -> Platform.runLater(() -> appScope.showToast("Firmware Update", service.getMessage(), true)));
					// Service.start has to be called on the FX thread. It is queued only after the
					// handlers are set, so a quick result still finds them.
					Platform.runLater(service::start);
				} else {
					Platform.runLater(() -> appScope.showToast("Firmware Update", "No Firmware file selected", true));
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}, true);

	DelegateCommand getDownloadCommand() {
		return downloadCommand;
	}
	/**
	 * Created without the background flag, so the wizard opens on whatever thread executes the
	 * command.
	 */
	private final DelegateCommand downloadCommand = new DelegateCommand(() -> new Action() {
		@Override
		protected void action() {
			appScope.getApiWizard().showDownloadWizard(null);
		}
	});
}
