package fm.icelink;

/**
 * The pairs whose checks succeeded, kept like the check list.
 */
public class ICEValidList extends ICECheckList
{
}
