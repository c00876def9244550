/*
 * Holds one tracker record as plain public fields, grouped by the message or J1939 group they come
 * from, with no logic except toString, which turns the whole object into JSON through Gson. Values
 * stored as String pass through untouched. Primitive fields are always written, while null
 * references are left out.
 */
package dal.tables;

import com.google.gson.Gson;

import java.util.Date;

// One decoded tracker record, filled by pririZa.Decoder and merged with the vehicle's previous one.
public class OBDDeviceData {

    // Device, vehicle and account
    public String DeviceId;
    public String PortNo;
    public String VIN;
    public String DriverId;
    public String CompanyId;
    public String CompanyName;
    public String UnitNo;
    public String VehicleType;
    public boolean HasServie;
    public String APN;
    public String SIM;
    public String WFS;

    // Time and GPS
    public Date TimeStamp;
    /**
     * Gson writes TimeStamp in its default Date format, so strTimeStamp is the only time field
     * whose text reaches the JSON exactly as it was set.
     */
    public String strTimeStamp;
    public String GPSStatus;
    /**
     * Coordinates, course and HDOP are kept as strings, so they are written as JSON strings with
     * whatever digits they were given; nothing here parses or rounds them.
     */
    public String GPSLatitude;
    public String GPSLongitude;
    public String GPSPrevLatitude;
    public String GPSPrevLongitude;
    /**
     * GPSSpeed is a boxed Integer, so it can be null, and Gson then leaves it out of the JSON; the
     * int VehicleSpeedKmPerHours has no such state and is written as 0 when never set.
     */
    public Integer GPSSpeed;
    public String GPSCourse;
    public String GPSHDOP;
    public double GPSDistance;
    public double GPSTotalDistance;

    // Address of the fix
    public String Location;
    public String City;
    public String State;
    public String Country;
    public String PostalCode;

    // STT status bits
    public boolean StatusPowerCut;
    public boolean StatusMoving;
    public boolean StatusOverSpeed;
    public boolean StatusJamming;
    public boolean StatusGeoFenceAlarming;
    public boolean StatusImmobolizer;
    public boolean StatusACC;
    public boolean StatusInputHighLevel;
    public boolean StatusInputMidLevel;
    public boolean StatusEngine;
    public boolean StatusPanic;
    public boolean StatusOBDAlarm;
    public boolean StatusCourseRapidChange;
    public boolean StatusSpeedRapidChange;
    public boolean StatusRoaming;
    public boolean StatusInterRoaming;

    // MGR, ADC, FUL, EGT
    public String MileageInMeters;
    /**
     * Mileage, voltages, temperature, fuel and engine seconds are strings, so any unit scaling has
     * to happen before they are stored, and the JSON carries them as quoted text.
     */
    public String CarBatteryInVolts;
    public String DeviceTemp;
    public String InnerBatteryInVolts;
    public String InputVoltage;
    public String FuelConsumption;
    public String EngineSeconds;

    // OBD-II
    public String EngineRPM;
    public int VehicleSpeedKmPerHours;
    public String EngineCoolantTemperature;

    // J1939: Electronic Engine Controller 1 and 2
    public int EngineTorqueMode;
    /**
     * The J1939 numbers are primitives that default to 0 or 0.0, so a group that never arrived
     * still yields zeros in the JSON and a reader cannot tell an absent reading from a real zero.
     */
    public double ActualEngineTorqueHR;
    public int DriverDemandedTorquePer;
    public int ActualTorquePer;
    public double RPMEngineSpeed;
    public boolean EngineRunning;
    public double SourceAddress;
    public int EngineStarterMode;
    public int EngineDemandTorquePer;
    public double AccPedalPos;

    // J1939: Cruise Control/Vehicle Speed, Wheel Base Speed
    public int TwoSpeedAxleSwitch;
    public int ParkingBrakeSwitch;
    public int CruiseControlPauseSwitch;
    public int ParkBrakeReleaseInhibitRequest;
    public double WheelBasedVehicleSpeed;
    public int CruiseControlActive;
    public int CruiseControlEnableSwitch;
    public int BrakeSwitch;
    public int ClutchSwitch;
    public int CruiseControlSetSwitch;
    public int CruiseControlCoastDecelerateSwitch;
    public int CruiseControlResumeSwitch;
    public int CruiseControlAccelerateSwitch;
    public int CruiseControlSetSpeedKmPerHr;
    public int PTOGovernorState;
    public int CruiseControlStates;
    public int EngineIdleIncrementSwitch;
    public int EngineIdleDecrementSwitch;
    public int EngineTestModeSwitch;
    public int EngineShutdownOverrideSwitch;

    // J1939: Dash Display
    public double WasherFluidLevel;
    public double FuelLevelOne;
    public int EngineFuelFilterDifferentialPressureKPA;
    public double EngineOilFilterDifferentialPressureKPA;
    public double CargoAmbientTemperatureDEGC;
    public double FuelLevelTwo;

    // J1939: Engine Hours, Fuel Consumption, Vehicle Distance
    public String EngineHours;
    /**
     * EngineHours and HighResolutionVehicleDistanceInKM are strings while their neighbours are
     * doubles, so in the JSON they appear as quoted text next to bare numbers.
     */
    public double EngineTotalRevolutions;
    public double EngineTripFuel;
    public double EngineTotalFuel;
    public String HighResolutionVehicleDistanceInKM;
    public double HighResolutionTotalVehicleDistanceInKM;
    public double TripDistanceInKM;
    public double TotalVehcileDistance;

    // J1939: Engine Fluid Level/Pressure 1
    public int EngineFuelDeliveryPresure;
    public double EngineExtendedCrankcaseBlowbyPressure;
    public double EngineOilLevel;
    public int EngineOilPressureKPA;
    public double EngineCrankcasePressureKPA;
    public int EngineCoolantPressureKPA;
    public double EngineCoolantLevel;

    // J1939: Inlet/Exhaust Conditions 1
    public double EngineDieselParticulateFilterInletPressureKPA;
    public int EngineIntakeManifoldOnePressureKPA;
    public int EngineIntakeManifoldOneTemperatureDEGC;
    public int EngineAirInletPressureKPA;
    public double EngineAirFilterOneDifferentialPressureKPA;
    public double EngineExhaustGasTemperatureDEGC;
    public double EngineCoolantFilterDifferentialPressureKPA;

    // J1939: Vehicle Electrical Power 1
    public int NetBatteryCurrentA;
    public int AlternatorCurrentA;
    public double ChargingSystemPotentialVoltage;
    public double BatteryPotentialPowerInputOneV;
    public double KeyswitchBatteryPotentialV;

    // J1939: DM1/DM2 lamp status
    public String MIL;
    public String RSL;
    public String AWL;
    public String PL;

    @Override
    public String toString() {
        // A new Gson is built on each call and serializes by reflection, so field names become
        // JSON keys verbatim and renaming a field changes the output; with default settings null
        // fields are skipped.
        return new Gson().toJson(this);
    }
}
