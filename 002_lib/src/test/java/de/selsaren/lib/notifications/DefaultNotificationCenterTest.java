package de.selsaren.lib.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultNotificationCenterTest {

	@Test
	void postedNotificationsReachTheObserversOfTheirName() {
		List<Object> received = new ArrayList<>();
		Observer themeUpdated = received::add;
		DefaultNotificationCenter.instance().addWeakObserver(themeUpdated, "user.theme.updatedUI");
		DefaultNotificationCenter.instance().post("user.theme.updatedUI", "dark");
		DefaultNotificationCenter.instance().post("other", "x");
		assertEquals(List.of("dark"), received);
	}
}
