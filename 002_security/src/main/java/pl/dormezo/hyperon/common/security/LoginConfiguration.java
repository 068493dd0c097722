package pl.dormezo.hyperon.common.security;

import lombok.Getter;
import lombok.Setter;

/**
 * Login settings: failed attempts allowed per login and the cool-down in minutes after them.
 */
@Getter
@Setter
public class LoginConfiguration {

    private int maxLoginAttempts = 5;
    private int coolDown = 15;
}
