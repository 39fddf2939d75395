package vn.co.fennovo.sharkmarket.models;

/** A store configuration's extension attributes: none are read. A Java class, so that Moshi has a reflective adapter for it. */
public class StoreConfigExtensionAttributes {
}
