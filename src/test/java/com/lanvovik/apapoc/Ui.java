package com.lanvovik.apapoc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Reaches the running workbench from the test thread.
 */
public class Ui {

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Runs on the UI thread and returns the result; a failure there is thrown here. */
	public static <T> T ui(Callable<T> action) {
		if (Display.getCurrent() != null) {
			try {
				return action.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		display().asyncExec(() -> {
			try {
				result.set(action.call());
			} catch (Throwable t) {
				failure.set(t);
			}
			done.countDown();
		});
		try {
			if (!done.await(60, TimeUnit.SECONDS)) fail("the UI thread does not answer");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure.get() instanceof Error) throw (Error) failure.get();
		if (failure.get() != null) throw new RuntimeException(failure.get());
		return result.get();
	}

	public static void run(Runnable action) {
		ui(() -> {
			action.run();
			return null;
		});
	}

	/** Queues an action that may open a modal dialog, without waiting for it. */
	public static void async(Runnable action) {
		display().asyncExec(action);
	}

	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!ui(condition)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	/** Waits until no job runs and the UI has run what the jobs queued. */
	public static void settle() {
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 3;) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for the jobs to end");
			sleep(100);
			boolean idle = Job.getJobManager().isIdle();
			run(() -> {});
			quiet = idle && Job.getJobManager().isIdle() ? quiet + 1 : 0;
		}
	}

	/** The open window of that type, waited for. */
	public static <T extends Window> T window(Class<T> type) {
		waitFor(type.getSimpleName(), () -> find(type) != null);
		return ui(() -> find(type));
	}

	/** The open window of that type, or null. */
	public static <T> T find(Class<T> type) {
		return ui(() -> {
			for (Shell shell : display().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && type.isInstance(shell.getData())) return type.cast(shell.getData());
			}
			return null;
		});
	}

	/** Waits for a message dialog, closes it and returns its text. */
	public static String closeMessage() {
		MessageDialog dialog = window(MessageDialog.class);
		String text = text(dialog);
		run(dialog::close);
		return text;
	}

	/** The texts of a window's labels. */
	public static String text(Window window) {
		return ui(() -> {
			StringBuilder text = new StringBuilder();
			for (Label label : widgets(window.getShell(), Label.class)) text.append(label.getText());
			return text.toString();
		});
	}

	/** Chooses a menu bar item of the workbench window, as a click does; what it opens is not waited for. */
	public static void menu(String menu, String itemPrefix) {
		async(() -> {
			for (MenuItem bar : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
				if (bar.getText().equals(menu)) {
					bar.getMenu().notifyListeners(SWT.Show, null);
					for (MenuItem item : bar.getMenu().getItems()) {
						if (item.getText().startsWith(itemPrefix)) item.notifyListeners(SWT.Selection, null);
					}
				}
			}
		});
	}

	/** Types into a field: the text, then the key release that the dialogs and pages check on. */
	public static void type(Text field, String text) {
		run(() -> {
			field.setText(text);
			field.notifyListeners(SWT.KeyUp, null);
		});
	}

	/** Clicks a button, which a user can do only while it is enabled. */
	public static void click(Button button) {
		run(() -> {
			assertTrue(button.isEnabled(), button.getText() + " is enabled");
			if ((button.getStyle() & SWT.CHECK) != 0) button.setSelection(!button.getSelection());
			button.notifyListeners(SWT.Selection, null);
		});
	}

	/** Presses the default button (OK) of a dialog, which may open another modal dialog. */
	public static void pressOk(Window dialog) {
		async(() -> dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, null));
	}

	/** Waits until no window of that type is open. */
	public static void waitClosed(Class<? extends Window> type) {
		waitFor(type.getSimpleName() + " closed", () -> find(type) == null);
	}

	/** The controls of that type under parent, in creation order. */
	public static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Composite) found.addAll(widgets((Composite) child, type));
		}
		return found;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
