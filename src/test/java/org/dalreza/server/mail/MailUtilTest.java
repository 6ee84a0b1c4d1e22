/*
 * Starts a GreenMail SMTP server on a free loopback port before each test and points JavaMail at
 * it through the mail.smtp.port system property. Each message is built by mail() with two text
 * lines and a PDF attachment, then read back from the server. The cases cover one recipient,
 * several recipients, an empty reply-to, and a failed send retried once the server is back.
 */
package org.dalreza.server.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailUtil sends through an SMTP server on a loopback port, given by the JavaMail setting mail.smtp.port.
 */
public class MailUtilTest {

	private GreenMail smtp;

	@Before
	public void startSmtp() {
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// A system property, so it holds for the whole JVM; MailUtil itself is given only the
		// host.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	private MailUtil mail() {
		MailUtil mail = new MailUtil();
		mail.setSmtpAddress("127.0.0.1");
		mail.setFrom("server@example.com");
		mail.setReplayTo("desk@example.com");
		mail.setSubject("Monthly report");
		// Each call adds one line, and the received text shows each line ending in a newline.
		mail.putTextInMail("Dear customer,");
		mail.putTextInMail("the report is attached.");
		mail.addAttachOutputStream(new byte[] { 1, 2, 3 }, "report.pdf", "application/pdf");
		return mail;
	}

	@Test
	public void sendsTextAndAttachmentToOneAndToSeveralAddresses() throws Exception {
		MailUtil mail = mail();
		mail.setMailAddress("one@example.com");
		mail.sendMail();
		// Waits up to 5 s for the server's total message count to reach 1. The later counts, 3 and
		// 4, are cumulative.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage message = smtp.getReceivedMessages()[0];
		assertEquals("Monthly report", message.getSubject());
		assertEquals("server@example.com", message.getFrom()[0].toString());
		assertEquals("desk@example.com", message.getReplyTo()[0].toString());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		assertEquals(2, parts.getCount());
		assertEquals("Dear customer,\nthe report is attached.\n", ((String) parts.getBodyPart(0).getContent()).replace("\r\n", "\n"));
		assertEquals("report.pdf", parts.getBodyPart(1).getFileName());
		assertTrue(parts.getBodyPart(1).getContentType().startsWith("application/pdf"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, parts.getBodyPart(1).getInputStream().readAllBytes());

		mail = mail();
		mail.setMailAddress(new Object[] { "two@example.com", "three@example.com" });
		mail.sendMail();
		// One message to two addresses takes the total from 1 to 3, so the message at index 2 is a
		// copy of that send.
		assertTrue(smtp.waitForIncomingEmail(5000, 3));
		Address[] to = smtp.getReceivedMessages()[2].getRecipients(Message.RecipientType.TO);
		assertEquals("[two@example.com, three@example.com]", Arrays.toString(to));
		assertEquals(2, ((MimeMultipart) smtp.getReceivedMessages()[2].getContent()).getCount());

		mail = mail();
		// as if never set
		mail.setReplayTo("");
		mail.setMailAddress("four@example.com");
		mail.sendMail();
		assertTrue(smtp.waitForIncomingEmail(5000, 4));
	}

	@Test
	public void aFailedSendThrowsAndKeepsTheMailForTheNextCall() throws Exception {
		MailUtil mail = mail();
		mail.setMailAddress("one@example.com");
		// The server is stopped so that sendMail fails. startSmtp then starts a new server and
		// resets the port property, and the same MailUtil sends its unchanged text.
		smtp.stop();
		try {
			mail.sendMail();
			fail();
		} catch (Exception e) {
			// no SMTP server
		}
		startSmtp();
		mail.sendMail();
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
		assertEquals("Dear customer,\nthe report is attached.\n", ((String) parts.getBodyPart(0).getContent()).replace("\r\n", "\n"));
	}
}
