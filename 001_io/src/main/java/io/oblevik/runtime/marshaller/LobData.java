package io.oblevik.runtime.marshaller;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Stored form of a whole bundle: the fragments of its entities, the root fragment (null when the
 * root holds no simple values of its own) and its references.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class LobData {

    private List<ExpFragment> fragments = new ArrayList<>();
    private ExpFragment root;
    private List<ExpRef> refs = new ArrayList<>();

    private LobData(List<ExpFragment> fragments, ExpFragment root, List<ExpRef> refs) {
        this.fragments = fragments;
        this.root = root;
        this.refs = refs;
    }

    public static LobData completeLobData(List<ExpFragment> fragments, ExpFragment root, List<ExpRef> refs) {
        return new LobData(fragments, root, refs);
    }

    public static LobData withoutRootLobData(List<ExpFragment> fragments, List<ExpRef> refs) {
        return new LobData(fragments, null, refs);
    }

}
