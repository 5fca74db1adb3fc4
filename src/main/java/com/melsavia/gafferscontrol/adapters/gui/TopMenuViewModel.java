/*
 * Holds the menu's two commands. Firmware update picks a file on the FX thread, then starts a
 * DeviceFirmwareService and reports its outcome through toasts; hash download opens the repository
 * download wizard.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import com.melsavia.gafferscontrol.adapters.gui.deviceupload.service.DeviceFirmwareService;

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
	 * The true flag runs the action on a background thread, so UI work is handed to
	 * Platform.runLater and the chooser result is awaited.
	 */
	private final DelegateCommand firmwareCommand =
			new DelegateCommand(() -> new Action() {

				@Override
				protected void action() {
					File file = null;
					// the file chooser has to run on the FX application thread
					FutureTask<File> fileChooserTask = new FutureTask<>(() -> {
						String extension = "*.bin";
						FileChooser fileChooser = new FileChooser();
						fileChooser.setTitle("Choose Firmware File");
						fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
						fileChooser.getExtensionFilters().setAll(
								new FileChooser.ExtensionFilter("Firmware Files (" + extension + ")", extension),
								new FileChooser.ExtensionFilter("All Files (*)", "*"));
						// The *.bin filter comes first and is selected by default; a cancelled
						// dialog returns null.
						return fileChooser.showOpenDialog(new Stage());
					});

					try {
						Platform.runLater(fileChooserTask);
						// get blocks this background thread until the user closes the chooser; on
						// interruption or failure file stays null and the no-file warning is
						// shown.
						file = fileChooserTask.get();
					}
					catch(InterruptedException | ExecutionException e) {
						e.printStackTrace();
					}

					try {
						if(file != null) {
							Platform.runLater(() -> appScope.showToast("Firmware Update", "Starting firmware update", false));
							service = new DeviceFirmwareService();
							service.setFirmwarePath(file.toPath());
							// A Service must be started on the FX thread, hence the deferral.
							Platform.runLater(service::start);
							service.setOnSucceeded(act -> Platform.runLater(() -> appScope.showToast("Firmware Update", "Firmware update succeeded", false)));
							// A failure toast shows the service's current message as a warning.
							service.setOnFailed(act -> Platform.runLater(() -> appScope.showToast("Firmware Update", service.getMessage(), true)));
						}
						else {
							Platform.runLater(() -> appScope.showToast("Firmware Update", "No Firmware file selected", true));
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}, true);

	DelegateCommand getDownloadCommand() {
		return downloadCommand;
	}

	private final DelegateCommand downloadCommand =
			new DelegateCommand(() -> new Action() {
				@Override
				protected void action() {
					// Created without the background flag, so the wizard opens on the calling
					// thread.
					appScope.getApiWizard().showDownloadWizard(null);
				}
			});
}
