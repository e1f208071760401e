package de.selsaren.lib.axjlib;

import static org.junit.jupiter.api.Assertions.*;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AXUIElementFactory;
import de.selsaren.lib.axjlib.ui.observers.AXUIElementObserver;
import de.selsaren.lib.axjlib.utils.TypeConverter;
import de.selsaren.lib.axjlib.values.CFRange;
import de.selsaren.lib.axjlib.values.CGPoint;
import de.selsaren.lib.axjlib.values.CGRect;
import de.selsaren.lib.axjlib.values.CGSize;
import de.selsaren.stubs.axjlib.InMemoryAXJLib;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The library on the in-memory stand-in of the native side (this module holds both).
 */
class AXJLibTest {

	private static final InMemoryAXJLib ax = InMemoryAXJLib.get();
	private static int nextPid = 100;

	private InMemoryAXJLib.Element window, button;
	private AXUIElement root;

	@BeforeEach
	void buildApplication() {
		int pid = nextPid++;
		InMemoryAXJLib.Element app = ax.createApplication(pid, "Editor");
		window = app.addChild("AXWindow", "Untitled").putSettable("AXPosition", new CGPoint(10, 20))
				.put("AXSize", new CGSize(400, 300)).put("AXDescription", null);
		button = window.addChild("AXButton", "Save");
		root = AXUIElementFactory.instance().getApplicationElement(pid);
	}

	private AXUIElement window() {
		return root.getChildren().get(0);
	}

	private AXUIElement button() {
		return window().getChildren().get(0);
	}

	@Test
	void walksTheTree() {
		assertEquals("AXApplication", root.getRole());
		assertEquals("Editor", root.getTitle());
		AXUIElement win = window();
		assertEquals(List.of("AXRole", "AXTitle", "AXParent", "AXPosition", "AXSize", "AXDescription", "AXChildren"),
				win.getAttributeNames());
		assertEquals(root, win.getParent());
		assertEquals(new CGSize(400, 300), win.getSize());
		AXUIElement save = button();
		assertEquals(win, save.getParent());
		assertNull(save.getChildren());
		assertEquals(root.getPid(), save.getPid());
		assertTrue(save.toString().endsWith(",Role=AXButton,RoleDescription=null,Title=Save]"), save.toString());
		assertTrue(save.getObjectDescription().contains("role=AXButton"));
	}

	@Test
	void setsPositionAndReadsItBack() {
		AXUIElement win = window();
		assertTrue(win.isAttributeSettable("AXPosition"));
		assertFalse(win.isAttributeSettable("AXSize"));
		assertFalse(win.isAttributeSettable("AXNoSuch"));
		assertTrue(win.setPosition(new CGPoint(100, 50)));
		assertEquals(new CGPoint(100, 50), win.getPosition());
		assertFalse(win.setSize(new CGSize(1, 1)));
		assertEquals(new CGSize(400, 300), win.getSize());
	}

	@Test
	void missingAttributesGiveNullOrException() {
		AXUIElement win = window();
		assertNull(win.getAttributeValueOrNull("AXNoSuch"));
		assertNull(win.getDescription());
		assertEquals(AXError.kAXErrorAttributeUnsupported,
				assertThrows(AXException.class, () -> win.getAttributeValue("AXNoSuch")).getError());
		assertEquals(AXError.kAXErrorNoValue,
				assertThrows(AXException.class, () -> win.getAttributeValue("AXDescription")).getError());
	}

	@Test
	void performsActions() {
		int[] presses = {0};
		button.addAction("AXPress", "press", () -> ++presses[0] > 0).addAction("AXCancel", "cancel", () -> false);
		AXUIElement save = button();
		assertEquals(List.of("AXPress", "AXCancel"), save.getActionNames());
		assertEquals("press", save.getActionDescription("AXPress"));
		save.performAction("AXPress");
		assertTrue(save.safePerformAction("AXPress"));
		assertEquals(2, presses[0]);
		assertFalse(save.safePerformAction("AXCancel"));
		assertEquals(AXError.kAXErrorActionUnsupported,
				assertThrows(AXException.class, () -> save.safePerformAction("AXNoSuch")).getError());
		save.setMessagingTimeout(1500);
		assertEquals(AXError.kAXErrorIllegalArgument,
				assertThrows(AXException.class, () -> save.setMessagingTimeout(-1)).getError());
	}

	@Test
	void observerReceivesNotificationsUntilRemoved() {
		AXUIElement save = button();
		List<String> received = new ArrayList<>();
		AXUIElementObserver observer = (element, notification) -> received.add(element.getTitle() + " " + notification);
		save.addObserver(observer, "Saved", "AXMoved");
		AXUIElement sameButton = button();
		assertEquals(save, sameButton);
		assertEquals(save.hashCode(), sameButton.hashCode());
		button.post("Saved");
		window.post("Saved");
		assertEquals(List.of("Save Saved"), received);

		save.removeObserver(observer);
		button.post("Saved");
		assertEquals(1, received.size());
		save.addObserver(observer, "Saved");
		button.post("Saved");
		assertEquals(2, received.size());
	}

	@Test
	void convertsValuesBothWays() throws Exception {
		TypeConverter converter = TypeConverter.instance();
		int live = ax.liveCount();
		for (Object value : List.of("text", 42, 2.5, true, false, URI.create("file:/tmp/x").toURL(),
				List.of(1L, "two", List.of()), Map.of("a", 1, "b", List.of("x", true)),
				new CGPoint(1, 2), new CGSize(3, 4), new CGRect(new CGPoint(1, 2), new CGSize(3, 4)), new CFRange(3, 2))) {
			long reference = converter.createCFTypeRef(value);
			assertEquals(value, converter.convertFromCFTypeRef(reference));
			ax.CFRelease(reference);
		}
		assertEquals(live, ax.liveCount());
	}

	@Test
	void releasesReferences() {
		button.addAction("AXPress", "press", () -> true);
		Runnable round = () -> {
			AXUIElement win = window();
			win.getAttributeNames();
			win.setPosition(new CGPoint(5, 5));
			win.getPosition();
			win.getObjectDescription();
			button().getActionNames();
			button().performAction("AXPress");
		};
		round.run();
		int live = ax.liveCount();
		round.run();
		round.run();
		assertEquals(live, ax.liveCount());
	}
}
