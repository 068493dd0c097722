package pl.dormezo.hyperon.common.security.domain;

/**
 * Names of system rights. Constants ending with '_' are prefixes: the category rights append the
 * tag name (PAR_R_CAT_ + tag), the profile read right appends the upper-cased profile code
 * (PRF_R_ + code). The name is the stored right code, so toString must stay the name.
 */
public enum SystemRights {
    PAR_R,
    PAR_W,
    PAR_R_ALL,
    PAR_W_ALL,
    PAR_R_CAT_,
    PAR_W_CAT_,
    PRF_R_,
    PRF_R_ALL
}
