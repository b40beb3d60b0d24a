/*
 * Builds the TabItem lists that the home grid and the tools list show, in display order, so index
 * 0 is the first cell. Both methods keep no state and use the Context only to read strings. Each
 * call therefore returns a new list with new fragment instances, and callers that need the same
 * fragments later must keep the list they got.
 */
package app.repository;

import android.content.Context;
import android.os.Bundle;

import app.area.AreaFragment;
import app.area.DistanceBearingFragment;
import app.area.LineConversionFragment;
import app.area.MainFragment;
import app.coordinate.TabItem;
import app.resources.Drawables;
import app.resources.StringIds;
import app.ui.ConversionFragment;
import app.ui.DdmConversionFragment;
import app.ui.DegreesFragment;
import app.ui.DmsFragment;
import app.ui.ElevationFragment;
import app.ui.GpsFragment;
import app.ui.MgrsFragment;
import app.ui.TransformFragment;
import app.ui.WaypointListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of the home grid and of the tools list, as TabItems: name, icon drawable id (held
 * in index) and the fragment to show. MainActivity.onModuleSelected handles the share, maps and
 * saved names itself, so those names come from the same strings it compares with.
 */
public class ItemRepository {

    /**
     * Holds no state, so the methods give the same result on any instance.
     */
    public ItemRepository() {
    }

    /**
     * Home grid. Every call builds new fragments.
     */
    public List<TabItem> loadItems(Context context) {
        // The order of the adds is the order on screen.
        List<TabItem> items = new ArrayList<>();
        items.add(new TabItem(context.getString(StringIds.moduleDegrees), Drawables.moduleDegrees, new DegreesFragment()));
        items.add(new TabItem(context.getString(StringIds.dmsTitle), Drawables.moduleDms, new DmsFragment()));
        items.add(new TabItem(context.getString(StringIds.ddmTitle), Drawables.moduleDdm, new DdmConversionFragment()));
        items.add(new TabItem(context.getString(StringIds.moduleUtm), Drawables.moduleUtm, new ConversionFragment()));
        items.add(new TabItem(context.getString(StringIds.moduleMgrs), Drawables.moduleMgrs, new MgrsFragment()));
        items.add(new TabItem(context.getString(StringIds.moduleGps), Drawables.moduleGps, new GpsFragment()));
        items.add(new TabItem(context.getString(StringIds.moduleElevation), Drawables.moduleElevation, new ElevationFragment()));
        items.add(new TabItem(context.getString(StringIds.transformTitle), Drawables.moduleTransform, new TransformFragment()));

        // TransformFragment switches to bulk mode when its "name" argument is this module's name.
        TransformFragment bulkTransform = new TransformFragment();
        // The argument and the TabItem name read the same string, so they match for the check in
        // TransformFragment.
        Bundle args = new Bundle();
        args.putString("name", context.getString(StringIds.bulkTransformName));
        bulkTransform.setArguments(args);
        items.add(new TabItem(context.getString(StringIds.bulkTransformName), Drawables.moduleBulk, bulkTransform));

        items.add(new TabItem(context.getString(StringIds.moduleTools), Drawables.moduleTools, new MainFragment()));
        items.add(new TabItem(context.getString(StringIds.saved), Drawables.moduleSaved, new WaypointListFragment()));
        // The map fragment and the share dialog are made by MainActivity.
        items.add(new TabItem(context.getString(StringIds.maps), Drawables.moduleMaps));
        items.add(new TabItem(context.getString(StringIds.share), Drawables.moduleShare));
        return items;
    }

    /**
     * Tools list of app.area.MainFragment.
     */
    public List<TabItem> loadTools(Context context) {
        // Follows the same pattern as loadItems: a new list and new fragments on every call, shown
        // in this order.
        List<TabItem> items = new ArrayList<>();
        items.add(new TabItem(context.getString(StringIds.toolArea), Drawables.toolArea, new AreaFragment()));
        items.add(new TabItem(context.getString(StringIds.toolDistanceBearing), Drawables.toolDistanceBearing, new DistanceBearingFragment()));
        items.add(new TabItem(context.getString(StringIds.toolLineConversion), Drawables.toolLineConversion, new LineConversionFragment()));
        return items;
    }
}
