/*
 * Holds a uid's code, version, sid and mid; Lombok adds the in-order constructor and getters.
 */
package io.oblevik.runtime.helper.uid;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class Uid {
    private final String code;
    private final String version;
    private final int sid;
    private final int mid;
}
