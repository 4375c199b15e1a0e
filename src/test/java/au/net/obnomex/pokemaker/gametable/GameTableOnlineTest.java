/*
 * Runs two game tables against a MatchServer started in setUp and follows one match across both
 * tables. Because Robolectric does not start a real bound service, serviceForNextBind builds one
 * and registers its binder for the table's next bindService, so it must be called just before each
 * connect click. Server replies arrive off the main thread, so the test polls with waitFor rather
 * than idling once. The database holds the single card Ember that table A deals.
 */
package au.net.obnomex.pokemaker.gametable;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.service.gametable.MatchClientService;

import matchserver.MatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Two tables in one run, each binding its own MatchClientService, meet at the match server
 * stand-in: they join, a card dealt on one arrives on the other at its place, and a player
 * leaving is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTableOnlineTest {

	private Application app;
	/**
	 * Stored as fields so tearDown can close whatever a test opened, even after a failed
	 * assertion; a null entry means that one was never created.
	 */
	private ActivityController<GameTableActivity> tableA, tableB;
	private ServiceController<MatchClientService> serviceA, serviceB;

	@Before
	public void setUp() throws Exception {
		// Started before any table exists, so the connect clicks find the server running.
		MatchServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(app).open();
		GameTableTest.storeCard(db, "Ember", null);
		db.close();
	}

	@After
	public void tearDown() {
		// Table B is closed before table A, and both tables are closed before their services are
		// destroyed.
		for (ActivityController<GameTableActivity> table : new ActivityController[] {tableB, tableA}) {
			if (table != null) {
				table.pause().stop().destroy();
			}
		}
		for (ServiceController<MatchClientService> service : new ServiceController[] {serviceA, serviceB}) {
			if (service != null) {
				service.destroy();
			}
		}
	}

	/** The system's part of bindService: the table's next bind reaches this service. */
	private ServiceController<MatchClientService> serviceForNextBind() {
		// The service is created but not started, and the binder returned from its onBind is what
		// the table receives on binding.
		ServiceController<MatchClientService> service = Robolectric.buildService(MatchClientService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MatchClientService.class),
				service.get().onBind(new Intent(app, MatchClientService.class)));
		return service;
	}

	private static String status(GameTableActivity table) {
		// Reads the status line of the table's connection dialog.
		return ((TextView) table.mConnectionDialog.findViewById(R.id.connectStatus)).getText().toString();
	}

	@Test
	public void secondPlayerJoinsSeesDealtCardAtItsPlaceAndHearsTheFirstLeave() throws Exception {
		tableA = GameTableTest.openTable();
		tableB = GameTableTest.openTable();
		GameTableActivity a = tableA.get(), b = tableB.get();

		serviceA = serviceForNextBind();
		a.findViewById(R.id.connect).performClick();
		// While alone, A reaches only the server-connected status; the player-connected status
		// waits for B.
		waitFor(() -> status(a).equals(a.getString(R.string.server_connected)));

		serviceB = serviceForNextBind();
		b.findViewById(R.id.connect).performClick();
		// Both tables report a connected player once B has joined.
		waitFor(() -> a.mIsPlayerConnected && b.mIsPlayerConnected);
		assertTrue(status(a).startsWith(a.getString(R.string.server_connected_player)));
		assertTrue(status(b).startsWith(b.getString(R.string.server_connected_player)));
		for (GameTableActivity table : new GameTableActivity[] {a, b}) {
			// Cancel closes the dialog but keeps the connection, so the connect button now reads
			// as disconnect.
			table.mConnectionDialog.findViewById(R.id.connect_cancel).performClick();
			assertEquals(table.getString(R.string.server_disconnect_btn), ((Button) table.findViewById(R.id.connect)).getText().toString());
		}

		a.findViewById(R.id.deck).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		// The deal travels to B through the server, so the test waits until the card appears in
		// B's dealt list.
		waitFor(() -> b.cardManagement.getDealtCardsVector().size() == 1);
		CurrentCard mine = a.cardManagement.getDealtCardsVector().get(0);
		CurrentCard theirs = b.cardManagement.getDealtCardsVector().get(0);
		// B's copy of the card belongs to the other player and is shown face down.
		assertFalse(theirs.IsMyCard);
		assertEquals(mine.cardID, theirs.cardID);
		assertFalse(theirs.IsCardFacingFront());
		// Same x; y mirrored into the other player's half of the table.
		assertEquals(mine.imgViewX, theirs.rOriginalPosition.left, 1);
		// The y measured below the title bar is flipped within the available height and raised by
		// one card height. For example, height 800, title bar 50, y 250 and card height 100 give
		// 800 − 200 − 100 = 500. The delta of 1 allows for rounding.
		int mirroredY = GameTableActivity.getAvailableScreenHeight() - (mine.imgViewY - GameTableActivity.gameTableTitleBarHeight) - CurrentCard.CARD_HEIGHT;
		assertEquals(mirroredY, theirs.rOriginalPosition.top, 1);

		// A second click on connect disconnects A.
		a.findViewById(R.id.connect).performClick();
		waitFor(() -> !b.mIsPlayerConnected);
		assertEquals(b.getString(R.string.server_all_players_left), ShadowToast.getTextOfLatestToast());
		assertEquals(b.getString(R.string.server_connect_btn), ((Button) b.findViewById(R.id.connect)).getText().toString());
		// B also clears A's card from its table after A leaves.
		waitFor(() -> b.cardManagement.getDealtCardsVector().isEmpty());
	}
}
