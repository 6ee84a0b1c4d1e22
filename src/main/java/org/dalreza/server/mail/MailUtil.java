/*
 * Builds and sends one plain-text email through an SMTP host without authentication. Callers set
 * recipients, sender, subject and host, add body lines with putTextInMail and byte-array
 * attachments with addAttachOutputStream, then call sendMail. sendMail assembles a multipart
 * message with the text first and the attachments in the order they were added. Body and
 * attachments build up in the instance until a send succeeds, which empties both; the other
 * settings stay for later sends.
 */
package org.dalreza.server.mail;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MailUtil {

	/**
	 * Recipients, joined into one comma-separated string at send time; must hold at least one
	 * element before sendMail.
	 */
	private Object[] mailAddress      = null;
	private String smtpAddress        = "";
	private StringBuffer noteMiled    = new StringBuffer();
	private String replayTo 		  = "";
	private String from  			  = "";
	private String subject 			  = "";
	private Vector<RefIODS> attachmentList = new Vector<RefIODS>(); 

	public Object[] getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		// A single address is wrapped in a one-element array, so makeRecipientAddress handles both
		// setters the same way.
		this.mailAddress = new String[1];
		this.mailAddress[0] = mailAddress;
	}

	public void setMailAddress(Object[] mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getSmtpAddress() {
		return smtpAddress;
	}

	public void setSmtpAddress(String smtpAddress) {
		this.smtpAddress = smtpAddress;
	}

	public void init(){
		// Clears only the body text; queued attachments are kept.
		noteMiled.setLength(0);
	}

	public void addAttachOutputStream(byte[] attachment,String attachName,String contentType){
		attachmentList.addElement(new RefIODS(attachment, attachName, contentType));
	}

	public void sendMail() throws MessagingException, IOException{
		try{
			// create some properties and get the default Session
			Properties props = System.getProperties();
			// System.getProperties returns the JVM-wide properties object, so the host set here is
			// written into it and seen by the whole process.
			props.put("mail.smtp.host", smtpAddress); 
			props.put("mail.smtp.auth", "false"); 
			Session session = Session.getInstance(props, null); 

			// create a message
			Message msg = new MimeMessage(session);
			// Parsed non-strictly; an entry that still cannot be parsed throws AddressException,
			// which is a MessagingException.
			msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(makeRecipientAddress(mailAddress),false)); 
			if (replayTo.length() > 0)
				msg.setReplyTo(new InternetAddress[]{new InternetAddress(replayTo)});
			msg.setFrom(new InternetAddress(from));
			msg.setSubject(subject);
			msg.setSentDate(new Date());

			// create the Multipart and add its parts to it 
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// Fill the message 
			messageBodyPart.setContent(noteMiled.toString(),"text/plain"); 
			Multipart multipart = new MimeMultipart(); 
			multipart.addBodyPart(messageBodyPart); 
			Iterator<RefIODS> iter = attachmentList.iterator();
			while(iter.hasNext())
				addAttachment(multipart,iter.next()); //Allego gli allegati
			
			msg.setContent(multipart); 

			// send the message
			Transport.send(msg); 
			// Body text and attachments are cleared only after a successful send. On failure they
			// are kept for the next call and the error is printed and thrown.
			attachmentList.clear();
			noteMiled.setLength(0);
		}catch(MessagingException e){
			e.printStackTrace();
			throw e;
		} catch (IOException e){
			e.printStackTrace();
			throw e;
		}
	}

	private void addAttachment(Multipart multipart,RefIODS refDS) throws MessagingException, IOException {
		if(refDS != null){
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// ByteArrayDataSource reads the whole stream into memory, so each part holds its own
			// copy of the bytes; null entries are skipped by the check above.
			messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(refDS.getInputStream(),refDS.getContentType()))); 
			messageBodyPart.setFileName(refDS.getName()); 
			multipart.addBodyPart(messageBodyPart); 
		}
	}

	private String makeRecipientAddress(Object[] mailAddress){
		int i = 0;
		String mails="";
		for(i=0;i<mailAddress.length-1;i++)
			mails = mails + mailAddress[i].toString() + ",";
		mails = mails + mailAddress[i].toString();
		return mails;
	}

	public void putTextInMail(String message){
		// Each call adds one line ending in a newline.
		noteMiled.append(message);
		noteMiled.append("\n");
	}

	public String getReplayTo() {
		return replayTo;
	}

	public void setReplayTo(String replayTo) {
		this.replayTo = replayTo;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}


}
