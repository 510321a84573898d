package app.ai;

/** Holder of PersonRole's shared members; the troop patterns themselves are PersonRole's static fields. */
public final class RoleRegistry {
}
