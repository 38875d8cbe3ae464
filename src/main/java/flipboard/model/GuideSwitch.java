package flipboard.model;

/**
 * The edition switcher shown at the top of the explore guide; the row offers the editions the
 * app knows and marks the current one, so this model only says that the switcher is there.
 */
public class GuideSwitch {
}
