/*
 * Drives the launch-count trial and its activation flow against a local billing stub. Before each
 * test, record stores are wiped, isOK is reset and the activation URL points at a new stub.
 * Afterwards the stub stops and the shipped settings come back. launch() runs the check for a new
 * MainMIDlet on its own thread and returns the form it shows. answer() replies to that form as the
 * host would and returns the check's result.
 */
package com.alsalin.billing.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabetix.billing.midp.MasUrl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialOnLaunchesTest {
	BillingServerStub server;
	volatile MIDlet midlet;
	FutureTask<Boolean> check;
	Thread checker;

	@Before
	public void freshInstall() throws Exception {
		Host.game();
		Host.freshStores();
		// Reset along with the stores so each test starts as a new install.
		TrialOnLaunches.isOK = false;
		server = new BillingServerStub();
		MasUrl.MAS_ACTIVERUN_URL = server.url();
	}

	@After
	public void shipped() {
		server.stop();
		// Tests change these statics, so they go back to the MasUrl values.
		TrialOnLaunches.IS_ACTIVE = MasUrl.IS_ACTIVE;
		TrialOnLaunches.BILLING_DESC = MasUrl.BILLING_DESC;
	}

	/** A new launch: the host makes a new MainMIDlet current, which runs the check off startApp's thread. */
	Form launch() throws Exception {
		midlet = null;
		// The new MIDlet is made current before the check runs, as the host does for a real
		// launch.
		check = new FutureTask<Boolean>(() -> {
			MIDlet launched = (MIDlet) Class.forName("MainMIDlet").newInstance();
			MIDletBridge.setCurrentMIDlet(launched);
			midlet = launched;
			return TrialOnLaunches.checkOnLaunchesBilling(launched);
		});
		checker = new Thread(check);
		checker.start();
		// Polls up to 5 s: a form shown means the check is waiting for an answer; if the task
		// finishes first, no form was shown and null is returned.
		for (int i = 0; i < 100 && !check.isDone(); i++) {
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Form) {
				return (Form) Display.getDisplay(midlet).getCurrent();
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Answers the form through the listener the code sets, on a thread of the host's. */
	boolean answer(Form form, int commandType) throws Exception {
		// The command must not arrive before the checker thread is blocked on the form.
		while (checker.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		// A new TrialOnLaunches gets the command, so the reply reaches the waiting check through
		// static state.
		Thread host = new Thread(() -> new TrialOnLaunches().commandAction(new Command("", commandType, 1), form));
		host.start();
		host.join();
		return check.get(5, TimeUnit.SECONDS);
	}

	boolean passes() throws Exception {
		// A passing launch shows no form, so launch() has to return null before the result is
		// read.
		assertNull(launch());
		return check.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void trialAllowsTheShippedLaunchesThenEnds() throws Exception {
		// Each shipped launch passes. The next shows the expiry form, and Exit returns false,
		// destroys the MIDlet and makes no server request.
		for (int i = 0; i < MasUrl.MAS_EXPIRATION_LAUNCHES; i++) {
			assertTrue(passes());
		}
		Form form = launch();
		assertEquals("过期提示", form.getTitle());
		assertFalse(answer(form, Command.EXIT));
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertEquals(0, server.requests());
	}

	/** Uses up the trial, then shows the activation form for the given billing description. */
	Form activation(String billingDesc) throws Exception {
		TrialOnLaunches.IS_ACTIVE = 1;
		TrialOnLaunches.BILLING_DESC = billingDesc;
		// On a fresh install one passing launch comes first; after that the next launch is
		// expected to show activation.
		if (RecordStore.listRecordStores() == null) {
			assertTrue(passes());
		}
		Form form = launch();
		assertEquals("激活提示", form.getTitle());
		return form;
	}

	@Test
	public void activationFormStatesThePriceRuleAndCancelEnds() throws Exception {
		// The description is type#price%count; e.g. "TIME_OVERSTEP#1%10" reads as charge 1 after
		// 10 uses, and an unknown type gets the generic text.
		String[][] rules = {
			{"ONE_TIME_DOWNLOAD#2%1", "一次性付费2元，任意使用！"},
			{"SUBSCRIPTION#5%1", "当月使用当月收费5元，不使用不收费！"},
			{"TIME_OVERSTEP#1%10", "使用超过10次收费1元，不使用不收费！"},
			{"DAY_OVERSTEP#3%7", "使用超过7天收费3元！"},
			{"UNKNOWN#3%7", "激活付费！"},
		};
		for (int i = 0; i < rules.length; i++) {
			Form form = activation(rules[i][0]);
			String text = ((StringItem) form.get(0)).getText();
			// Index above 0: the bracketed rule must follow other text, not open it.
			assertTrue(text, text.indexOf("（" + rules[i][1] + "）") > 0);
			// Cancel returns false and ends the MIDlet without contacting the server.
			assertFalse(answer(form, Command.CANCEL));
			assertNull(MIDletBridge.getMIDletContext(midlet));
		}
		assertEquals(0, server.requests());
	}

	@Test
	public void unpaidActivationStoresNothing() throws Exception {
		// OK makes one request. The stub answers unpaid, so the check fails and no ACTIVE_RECORD
		// store is created.
		assertFalse(answer(activation("SUBSCRIPTION#5%1"), Command.OK));
		assertEquals(1, server.requests());
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("ACTIVE_RECORD"));
	}

	@Test
	public void paidActivationIsStoredAndKeptByType() throws Exception {
		// From here the stub answers 'Y'.
		server.pay();
		assertTrue(answer(activation("ONE_TIME_DOWNLOAD#2%1"), Command.OK));
		assertTrue(RecordStore.openRecordStore("ACTIVE_RECORD", false).getNumRecords() > 0);
		RecordStore subscriber = RecordStore.openRecordStore("SUB_RECORD", false);
		String id = new DataInputStream(new ByteArrayInputStream(subscriber.getRecord(1))).readUTF();
		// The id from the response header is stored as UTF in record 1 of SUB_RECORD.
		assertEquals(server.subscriberOf("127.0.0.1"), id);

		// After a one-time activation, launches pass without a request; switching to a
		// subscription type makes the next launch ask the server again.
		assertTrue(passes());
		assertEquals(1, server.requests());
		TrialOnLaunches.BILLING_DESC = "SUBSCRIPTION#5%1";
		assertTrue(passes());
		assertEquals(2, server.requests());
	}

	@Test
	public void activationFailsWithNoServer() throws Exception {
		// With the stub stopped the request cannot connect, and activation returns false instead
		// of throwing.
		server.stop();
		assertFalse(answer(activation("SUBSCRIPTION#5%1"), Command.OK));
	}
}
