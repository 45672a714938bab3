/*
 * Lets an Exit travel in an Android Parcel through Parceler's ParcelWrapper. The write method puts
 * an identity key first. An object already in the identity map is written as that key alone, while
 * a new object gets a new key followed by nat, rule_id and addr. The read method mirrors this: it
 * reads the key and either returns the instance already built for it or creates a new Exit and
 * reads the three fields in the same order. Any change to the field order must be made on both
 * sides.
 */
package cn.callebex.n2ping.BaseClass;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Exit$$Parcelable
    implements Parcelable, ParcelWrapper<cn.callebex.n2ping.BaseClass.Exit>
{

  private cn.callebex.n2ping.BaseClass.Exit exit$$0;

  public Exit$$Parcelable(cn.callebex.n2ping.BaseClass.Exit exit$$2) {
    exit$$0 = exit$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$3, int flags) {
    write(exit$$0, parcel$$3, flags, new org.parceler.IdentityCollection());
  }

  public static void write(cn.callebex.n2ping.BaseClass.Exit exit$$4, android.os.Parcel parcel$$5, int flags$$0, org.parceler.IdentityCollection identityMap$$0) {
    // A result of -1 means this object has not been written yet in this parcel; any other value is
    // its existing key.
    int identity$$0 = identityMap$$0.getKey(exit$$4);
    if (identity$$0 != -1) {
      parcel$$5.writeInt(identity$$0);
    } else {
      parcel$$5.writeInt(identityMap$$0.put(exit$$4));
      parcel$$5.writeString(exit$$4.nat);
      parcel$$5.writeInt(exit$$4.rule_id);
      parcel$$5.writeString(exit$$4.addr);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public cn.callebex.n2ping.BaseClass.Exit getParcel() {
    return exit$$0;
  }

  public static final android.os.Parcelable.Creator<Exit$$Parcelable> CREATOR = new Creator<Exit$$Parcelable>() {

    public Exit$$Parcelable createFromParcel(android.os.Parcel parcel$$6) {
      return new Exit$$Parcelable(read(parcel$$6, new org.parceler.IdentityCollection()));
    }

    public Exit$$Parcelable[] newArray(int size) {
      return new Exit$$Parcelable[size];
    }
  };

  public static cn.callebex.n2ping.BaseClass.Exit read(android.os.Parcel parcel$$7, org.parceler.IdentityCollection identityMap$$1) {
    cn.callebex.n2ping.BaseClass.Exit exit$$1;
    int identity$$1 = parcel$$7.readInt();
    if (identityMap$$1.containsKey(identity$$1)) {
      if (identityMap$$1.isReserved(identity$$1)) {
        // A reserved key whose object is not yet complete means the data refers back to an
        // instance still being built.
        throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      exit$$1 = ((cn.callebex.n2ping.BaseClass.Exit) identityMap$$1.get(identity$$1));
    } else {
      // The key is reserved and the new instance registered before its fields are read, so
      // references found during the read resolve to this object.
      int key$$3 = identityMap$$1.reserve();
      exit$$1 = new cn.callebex.n2ping.BaseClass.Exit();
      identityMap$$1.put(key$$3, exit$$1);
      exit$$1.nat = parcel$$7.readString();
      exit$$1.rule_id = parcel$$7.readInt();
      exit$$1.addr = parcel$$7.readString();
      // Stores the finished instance under the identity read from the parcel, so later occurrences
      // of that key return this same object.
      identityMap$$1.put(identity$$1, exit$$1);
    }
    return exit$$1;
  }

}
