/*
 * Runs TestSuiteCreation.main end to end against an in-process AlmStub loaded with
 * stubs/alm-data.xml and checks the TagsToRun.properties and feature files it writes and the runs
 * it posts. Each test starts a fresh stub on a free port and deletes the tags file. run then
 * writes alm.properties with that port plus the test's extra lines before calling main, so the
 * working directory is state shared between the program and the test. Extra lines override the
 * common ones because Properties.load keeps the last value for a key.
 */
package ru.sbt.qa.alm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.alm.rest.Entities;
import com.hp.alm.rest.Entity;
import com.hp.alm.rest.Field;
import com.hp.alm.rest.Fields;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.sbt.qa.alm.exception.AlmException;
import ru.sbt.qa.alm.stub.AlmStub;

/**
 * Запуск TestSuiteCreation.main против стенда ALM с данными stubs/alm-data.xml
 * в рабочей папке target/work.
 */
class TestSuiteCreationTest {

	/**
	 * Relative paths resolve against the working directory, the same place the program reads and
	 * writes its files.
	 */
	private static final Path TAGS = Path.of("TagsToRun.properties");
	private static final Path FEATURES = Path.of("src/test/resources/features");

	private AlmStub alm;

	@BeforeEach
	void startAlm() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back. The basedir system
		// property must point at the project root.
		alm = new AlmStub(0, System.getProperty("basedir") + "/stubs/alm-data.xml", "alm_user", "alm_password");
		// Deleting the file first makes the existence checks see only this test's output.
		Files.deleteIfExists(TAGS);
		Files.createDirectories(FEATURES);
	}

	@AfterEach
	void stopAlm() {
		// Frees the port and drops the stub's in-memory runs, so no test sees another test's data.
		alm.stop();
	}

	/** Пишет alm.properties (строки extra переопределяют общие) и запускает программу. */
	private void run(String extra) throws Exception {
		Files.writeString(Path.of("alm.properties"), "alm.url=http://localhost:" + alm.getPort() + "/qcbin\n"
				+ "alm.domain=DEFAULT\nalm.project=demo\nalm.login=alm_user\nalm.password=alm_password\n"
				+ "alm.testSetId=1, 2\n" + extra);
		// AlmException escapes from main, which the assertThrows checks in errorPaths rely on.
		TestSuiteCreation.main(new String[0]);
	}

	private AlmConnection connect() throws AlmException {
		// A separate connection with its own session inspects what the program left on the server.
		AlmConnection connection = new AlmConnection("http://localhost:" + alm.getPort() + "/qcbin", "DEFAULT", "demo");
		connection.login("alm_user", "alm_password");
		return connection;
	}

	@Test
	void tagsModeWritesTestCasesWithoutOpenDefects() throws Exception {
		run("alm.featureInTest=no\n");
		// @101 appears twice, so tags are not deduplicated across test sets.
		assertEquals("TAGS=@101,@102,@103,@105,@101,@106", Files.readString(TAGS));
	}

	@Test
	void featuresModeWritesOneFeaturePerTestSet() throws Exception {
		// Each test set becomes one file named after it. The second file shows that a scenario
		// without a tag gets no tag line.
		run("alm.featureInTest=YES\n");
		assertEquals("#language: ru\nФункционал: Платежи\n\n@101\nСценарий: Оплата по \"QR\"\n  Тогда платёж проведён\n\n"
				+ "@102\nСценарий: Перевод по номеру\n  Тогда перевод проведён\n\n",
				Files.readString(FEATURES.resolve("Платежи.feature")));
		assertEquals("#language: ru\nФункционал: Smoke\n\n@105\nСценарий: Вход в банк\n  Тогда открыта главная\n\n"
				+ "@101\nСценарий: Оплата по \"QR\"\n  Тогда платёж проведён\n\nСценарий: Выход\n  Тогда открыт вход\n\n",
				Files.readString(FEATURES.resolve("Smoke.feature")));
		// Features mode writes no tags file.
		assertFalse(Files.exists(TAGS));
	}

	@Test
	void testCaseWithOpenDefectGetsBlockedRun() throws Exception {
		run("");
		// The stub is fresh, so every run found was posted by this test's program run.
		Entities runs = connect().getEntities("/runs", Map.of());
		assertEquals(1, runs.getTotalResults());
		Entity run = runs.getEntity().get(0);
		assertEquals("14", AlmEntityUtils.getFieldValue(run, "testcycl-id"));
		assertEquals("Blocked", AlmEntityUtils.getFieldValue(run, "status"));
		// The name arrives as ISO-8859-1 chars, as AlmConnection.send reads it, so its bytes are
		// decoded again as UTF-8 to get the Cyrillic text.
		assertEquals("Оплата с дефектом [1]", new String(AlmEntityUtils.getFieldValue(run, "name").getBytes(ISO_8859_1), UTF_8));
	}

	@Test
	void testCaseIdKeepsOnlyListedTestCases() throws Exception {
		// Spaces around ids are accepted. The output follows the order of the ALM data, not the
		// listed order, and 104 contributes nothing.
		run("alm.testCaseId=105, 104,102\n");
		assertEquals("TAGS=@102,@105", Files.readString(TAGS));
	}

	@Test
	void errorPaths() throws Exception {
		// An unknown test set id ends in an AlmException.
		assertThrows(AlmException.class, () -> run("alm.testSetId=99\n"));
		// The stub answers the wrong password with 401 at authenticate, and the status shows in
		// the message.
		assertTrue(assertThrows(AlmException.class, () -> run("alm.password=wrong\n")).getMessage().contains("401"));
		// A new test set with no test instances gets the next free id, and running against it
		// leaves no tags file.
		Entity empty = connect().postEntity("/test-sets", new Entity().withType("test-set").withFields(new Fields().withField(
				new Field().withName("name").withValue(new Field.Value().withValue("Empty")))));
		run("alm.testSetId=" + AlmEntityUtils.getFieldValue(empty, "id") + "\n");
		assertFalse(Files.exists(TAGS));
	}
}
