/*
 * Starts the client with calendar_alert given twice, first true and then false, and expects no
 * CalendarBean among the registered bean factories once the login dialog shows; the later value
 * must win.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.swing.calendar.CalendarBean;
import com.meltatra.im.client.swing.login.LoginDialog;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalendarOffTest {
	@TempDir Path dir;

	@Test
	void calendarAlertFalseRegistersNoReminder() throws Exception {
		start(dir, "calendar_alert", "true", "calendar_alert", "false");
		window(LoginDialog.class);
		assertFalse(Arrays.stream(MBeanManager.getFactories()).anyMatch(f -> f instanceof CalendarBean));
	}
}
