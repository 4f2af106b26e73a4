/*
 * Runs a DICOM echo against the remote node described by the request and reports the outcome.
 * makeEcho fills a ConnectionConfig and returns a one-entry map on success. Otherwise it throws
 * FailedException, or IllegalArgumentException for rejected parameters, with messages passed
 * through WorklistService.translateCommonMessage.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.EchoQuery;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EchoService {
	private static final Logger LOG = LoggerFactory.getLogger(EchoService.class);

	private EchoService() {
	}

	public static Object makeEcho(final EchoServiceData data) {
		var config = new ConnectionConfig();
		String message;
		// Setter failures are sorted by the translated message: invalid parameters throw
		// IllegalArgumentException, and anything else throws FailedException.
		try {
			config.setLocalAET(data.getLocalAet());
			config.setRemoteAET(data.getRemoteAet());
			config.setRemoteHost(data.getRemoteHost());
			config.setRemotePort(data.getRemotePort());
			config.setImplVersionName(ConfigConstants.IMPLEMENTATION_VERSION);
			config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
			// This default message is kept when the echo returns false or when the exception
			// carries no message.
			message = "Failed echo";
		} catch (Exception e) {
			LOG.error("Failed echo:{}", data, e);
			var exception = WorklistService.translateCommonMessage(e.getMessage());
			if (exception.isInvalidParameter()) {
				throw new IllegalArgumentException(exception.getMessage());
			} else {
				throw new FailedException(exception.getMessage());
			}
		}
		try {
			// A false result and a caught exception both fall through to the final throw.
			if (EchoQuery.query(config, 10000L)) {
				Map<String, String> result = new HashMap<>(1);
				result.put("messageData", Language.translate("dicom.echo.success", "Echo Succeeded"));
				return result;
			}
		} catch (Exception e) {
			LOG.error("Failed echo:{}", data, e);
			if (!Common.isEmpty(e.getMessage())) {
				message = e.getMessage();
			}
		}
		throw new FailedException(WorklistService.translateCommonMessage(message).getMessage());
	}
}
