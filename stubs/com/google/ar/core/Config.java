// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

/** Session settings; only the modes and values the app sets. */
public final class Config {
    /**
     * Only DISABLED and HORIZONTAL exist here; ARCore also has VERTICAL and
     * HORIZONTAL_AND_VERTICAL.
     */
    public enum PlaneFindingMode {
        DISABLED,
        HORIZONTAL,
    }

    public enum LightEstimationMode {
        DISABLED,
    }

    /**
     * Only DISABLED exists here; ARCore also has AUTOMATIC and RAW_DEPTH_ONLY.
     */
    public enum DepthMode {
        DISABLED,
    }

    public enum InstantPlacementMode {
        DISABLED,
    }

    public enum CloudAnchorMode {
        DISABLED,
    }

    public enum GeospatialMode {
        DISABLED,
    }

    /**
     * Only FIXED exists here; ARCore also has AUTO.
     */
    public enum FocusMode {
        FIXED,
    }

    /**
     * Only BLOCKING exists here; ARCore also has LATEST_CAMERA_IMAGE.
     */
    public enum UpdateMode {
        BLOCKING,
    }

    private PlaneFindingMode planeFindingMode = PlaneFindingMode.DISABLED;
    private LightEstimationMode lightEstimationMode = LightEstimationMode.DISABLED;
    private DepthMode depthMode = DepthMode.DISABLED;
    private InstantPlacementMode instantPlacementMode = InstantPlacementMode.DISABLED;
    private CloudAnchorMode cloudAnchorMode = CloudAnchorMode.DISABLED;
    private GeospatialMode geospatialMode = GeospatialMode.DISABLED;
    private FocusMode focusMode = FocusMode.FIXED;
    private UpdateMode updateMode = UpdateMode.BLOCKING;

    public Config(Session session) {}

    /** A copy, so a session's config only changes through {@link Session#configure}. */
    Config(Config other) {
        planeFindingMode = other.planeFindingMode;
        lightEstimationMode = other.lightEstimationMode;
        depthMode = other.depthMode;
        instantPlacementMode = other.instantPlacementMode;
        cloudAnchorMode = other.cloudAnchorMode;
        geospatialMode = other.geospatialMode;
        focusMode = other.focusMode;
        updateMode = other.updateMode;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
    }

    public LightEstimationMode getLightEstimationMode() {
        return lightEstimationMode;
    }

    public void setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
    }

    public DepthMode getDepthMode() {
        return depthMode;
    }

    public void setDepthMode(DepthMode mode) {
        depthMode = mode;
    }

    public InstantPlacementMode getInstantPlacementMode() {
        return instantPlacementMode;
    }

    public void setInstantPlacementMode(InstantPlacementMode mode) {
        instantPlacementMode = mode;
    }

    public CloudAnchorMode getCloudAnchorMode() {
        return cloudAnchorMode;
    }

    public void setCloudAnchorMode(CloudAnchorMode mode) {
        cloudAnchorMode = mode;
    }

    public GeospatialMode getGeospatialMode() {
        return geospatialMode;
    }

    public void setGeospatialMode(GeospatialMode mode) {
        geospatialMode = mode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(FocusMode mode) {
        focusMode = mode;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode mode) {
        updateMode = mode;
    }
}
