package com.ellerel.sendtopacs.api.license;

import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.HttpRequests;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ResponseData;

import java.net.http.HttpRequest;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence check: the product runs in demo mode unless its licence file is there and the
 * licence server at ConfigData.licUrl accepts it.
 */
public final class InfoService {

    private static final Logger LOG = LoggerFactory.getLogger(InfoService.class);

    private InfoService() {
    }

    /**
     * The licence file in the licence directory.
     */
    public static Path getPath() {
        // Follows licDir, which defaults to the public app directory when it is not configured.
        return Config.getConfig().getLicDir().resolve(ConfigConstants.LIC_NAME);
    }

    /**
     * True unless the licence server accepts the licence file: it is sent with the software
     * name and version, and only an answer of 200 accepts it.
     */
    public static boolean isDemo() {
        Path licPath = getPath();
        if (!PathUtils.pathExist(licPath)) {
            return true;
        }
        // The parameters are appended unencoded, so these constants have to stay URL-safe.
        String url = Config.getConfig().getLicUrl() + "?software=" + ConfigConstants.LIC_SOFTWARE
                + "&version=" + ConfigConstants.SOFTWARE_VERSION;
        // The licence file content is the request body; every isDemo call makes this request, so
        // start and about each query the server.
        ResponseData response = HttpRequests.makeRequest(url,
                request -> request.POST(HttpRequest.BodyPublishers.ofString(PathUtils.getPathContent(licPath))));
        // No response counts as demo, as does any status other than 200.
        boolean accepted = response != null && response.getStatus() == 200;
        LOG.debug("Licence {} accepted:{}", licPath, accepted);
        return !accepted;
    }

    public static InfoData about() {
        InfoData data = new InfoData();
        data.setManufacturer(ConfigConstants.MANUFACTURER);
        data.setProductFamilyName(ConfigConstants.PRODUCT_FAMILY_NAME);
        data.setProductName(ConfigConstants.PRODUCT_NAME);
        data.setSoftwareVersion(ConfigConstants.SOFTWARE_VERSION);
        data.setSoftwareFamilyVersion(ConfigConstants.SOFTWARE_FAMILY_VERSION);
        data.setReleaseDate(ConfigConstants.RELEASE_DATE);
        data.setImplementationClassUid(ConfigConstants.IMPLEMENTATION_CLASS_UID);
        // Contacts the licence server.
        data.setDemo(isDemo());
        return data;
    }
}
