package com.valvatix.injector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test base: one injector, started with its main in a child JVM, for all tests of a class. */
abstract class InjectorTestCase {
	static InjectorProcess injector;

	@BeforeAll
	static void startInjector() throws Exception {
		injector = InjectorProcess.start();
	}

	@AfterAll
	static void stopInjector() throws Exception {
		injector.close();
	}
}
