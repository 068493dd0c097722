package pl.dormezo.mpp.mp.dao.filter;

/**
 * Narrows the parameters picked for an export; this default one lets every parameter through.
 */
public class ParamFilter {
}
