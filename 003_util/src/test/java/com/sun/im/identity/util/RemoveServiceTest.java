/*
 * Tests RemoveService by running it in a separate JVM with the test classpath. System properties
 * point it at an LDIF file used as the directory and at an install dir whose am/bin/amadmin is a
 * shell script. The script appends its arguments to amadmin.log, runs any extra shell text it is
 * given, and exits with a chosen code. Tests check the exit code, the rewritten LDIF, the logged
 * calls and the request files under /tmp, which unlike the temp dir are shared between tests.
 */
package com.sun.im.identity.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RemoveService on the directory stand-in. The identity server's amadmin is not part of this
 * project: a script in the test's install dir takes its place, logs its arguments and exits with
 * the code it is given.
 */
class RemoveServiceTest {
	/**
	 * New for each test, so the LDIF, the script and its log never carry over.
	 */
	@TempDir Path dir;

	/**
	 * Registers SunIM, SunPresence and OtherService, and holds one PresencePolicy rule for
	 * SunPresence; IM_POLICY, appended or not, adds a ChatPolicy rule for SunIM.
	 */
	static final String ORG = "dn: o=example.com\nobjectclass: organization\nsunRegisteredServiceName: SunIM\n"
			+ "sunRegisteredServiceName: SunPresence\nsunRegisteredServiceName: OtherService\n\n"
			+ "dn: uid=amadmin,ou=People,o=example.com\nuserPassword: admin\n\n"
			+ "dn: cn=SunIM,o=example.com\nobjectclass: serviceTemplate\n\ndn: cn=SunPresence,o=example.com\nobjectclass: serviceTemplate\n\n"
			+ "dn: ou=PresencePolicy,o=example.com\nobjectclass: policy\n\n"
			+ "dn: cn=r1,ou=PresencePolicy,o=example.com\nobjectclass: policyRule\nserviceName: SunPresence\n\n";
	static final String IM_POLICY = "dn: ou=ChatPolicy,o=example.com\nobjectclass: policy\n\n"
			+ "dn: cn=r1,ou=ChatPolicy,o=example.com\nobjectclass: policyRule\nserviceName: SunIM\n\n";

	private int run(String ldif, int amadminExit) throws Exception {
		return run(ldif, "", amadminExit);
	}

	private int run(String ldif, String amadminOutput, int amadminExit) throws Exception {
		Files.writeString(dir.resolve("dir.ldif"), ldif);
		Path amadmin = Files.createDirectories(dir.resolve("am/bin")).resolve("amadmin");
		// amadminOutput goes between the echo line and the exit line, so it must end with a
		// newline; with "" and 3 the script is only the shebang, the echo and "exit 3".
		Files.writeString(amadmin, "#!/bin/sh\necho \"$@\" >> " + dir.resolve("amadmin.log") + "\n" + amadminOutput + "exit " + amadminExit + "\n");
		amadmin.toFile().setExecutable(true);
		List<String> cmd = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dcom.meltatra.am.directory=" + dir.resolve("dir.ldif"), "-Dcom.meltatra.am.admindn=uid=amadmin,ou=People,o=example.com",
				"-Dcom.meltatra.am.adminpassword=admin", "-Dcom.meltatra.am.installdir=" + dir.resolve("am"),
				"com.sun.im.identity.util.RemoveService", "o=example.com");
		// Output and errors go to a file, so the child never blocks on a pipe nobody reads.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
		// A run lasting past 60 seconds is killed and waited for, and -1 is returned so the test
		// fails instead of hanging.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
			return -1;
		}
		return p.exitValue();
	}

	private String directory() throws Exception {
		return Files.readString(dir.resolve("dir.ldif"));
	}

	@Test
	void removesThePoliciesOfBothServicesAndUnregistersThem() throws Exception {
		// The message argument is evaluated after run, so a failure shows the LDIF as the tool
		// left it.
		assertEquals(0, run(ORG + IM_POLICY, 0), directory());
		String d = directory();
		assertFalse(d.contains("Sun") || d.contains("Policy"), d);
		assertTrue(d.contains("sunRegisteredServiceName: OtherService"));
		List<String> calls = Files.readAllLines(dir.resolve("amadmin.log"));
		// One call per service, SunIM first, each with its own request file under /tmp.
		assertEquals(List.of("--runasdn uid=amadmin,ou=People,o=example.com --password admin --verbose --data /tmp/deleteSunIMPolicies.xml",
				"--runasdn uid=amadmin,ou=People,o=example.com --password admin --verbose --data /tmp/deleteSunPresencePolicies.xml"), calls);
		assertFalse(Files.exists(Paths.get("/tmp/deleteSunIMPolicies.xml")));
	}

	@Test
	void anAmadminWritingMoreThanAPipeHoldsDoesNotHangTheTool() throws Exception {
		// The script writes 100000 lines of output, which passes only if the tool reads amadmin's
		// output while it waits.
		assertEquals(0, run(ORG + IM_POLICY, "yes policy | head -n 100000\n", 0));
	}

	@Test
	void anOrganizationWithoutIMPoliciesStillLosesThePresenceService() throws Exception {
		assertEquals(0, run(ORG, 0));
		assertFalse(directory().contains("Sun"), directory());
	}

	@Test
	void aFailingAmadminStopsWithItsCodeAndLeavesTheRequestAndTheServices() throws Exception {
		Path request = Paths.get("/tmp/deleteSunIMPolicies.xml");
		try {
			// Exit code 3 comes back as the tool's own; the SunIM request stays, both services
			// stay registered, and amadmin was called only once.
			assertEquals(3, run(ORG + IM_POLICY, 3));
			assertTrue(Files.readString(request).contains("<DeletePolicy deleteDN=\"o=example.com\">\n\t\t\t<PolicyName name= \"ChatPolicy\" />"));
			assertTrue(directory().contains("sunRegisteredServiceName: SunIM\nsunRegisteredServiceName: SunPresence"));
			assertEquals(1, Files.readAllLines(dir.resolve("amadmin.log")).size());
		} finally {
			// The request path lies outside the temp dir, so it is deleted here even when an
			// assertion fails.
			Files.deleteIfExists(request);
		}
	}
}
