/*
 * Tags the current EC2 instance to show whether it is in use. Turning in-use on writes InUse=true
 * and starts a daemon timer that rewrites LastActive with the UTC time every minute. Turning it
 * off writes InUse=false and cancels the timer. The EC2 client is built lazily on the first tag
 * write, using instance profile credentials and the region read from instance metadata.
 */
package com.valvatix.injector;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.util.EC2MetadataUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EC2TagUpdater {

	private static final Logger logger = LogManager.getLogger(EC2TagUpdater.class);
	private AmazonEC2 _ec2Client = null;
	private boolean _inUse = false;
	private Timer _timer = null;

	private class UpdateLastActiveTagTask extends TimerTask {
		@Override
		public void run() {
			updateTag("LastActive", getCurrentTime());
		}
	}

	public void setInUse(boolean inUse) {
		// Only transitions act, so calling twice with the same value writes no tags and starts no
		// second timer.
		if (inUse && !_inUse) {
			updateTag("InUse", "true");
			_timer = new Timer(true);
			// A delay of 0 writes LastActive at once, then again every 60 000 ms on the timer's
			// daemon thread.
			_timer.schedule(new UpdateLastActiveTagTask(), 0, 60 * 1000);
		} else if (!inUse && _inUse) {
			updateTag("InUse", "false");
			_timer.cancel();
		}
		_inUse = inUse;
	}
	
	private void updateTag(String key, String value) {
		logger.info(String.format("Setting EC2 tag: %s=%s", key, value));
		CreateTagsRequest request = new CreateTagsRequest().withResources(EC2MetadataUtils.getInstanceId()).withTags(new Tag(key, value));
		getEC2Client().createTags(request);
	}

	private AmazonEC2 getEC2Client() {
		if (_ec2Client == null) {
			logger.info("Creating EC2 client");
			AWSCredentialsProvider credentialsProvider = InstanceProfileCredentialsProvider.getInstance();
			_ec2Client = AmazonEC2ClientBuilder.standard()
			  .withRegion(EC2MetadataUtils.getEC2InstanceRegion())
			  .withCredentials(credentialsProvider)
			  .build();
		}
		return _ec2Client;
	}

	private static String getCurrentTime() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// The pattern carries no zone marker, so readers of the tag must know the value is UTC.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	public boolean checkIsEC2() {
		return EC2MetadataUtils.getInstanceId() != null;
	}

}
